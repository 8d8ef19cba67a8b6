/*
 * Callbacks an AddressPopupMenu uses to report a deleted or selected address.
 */
package com.raltedor.components.popupmenu;

public interface AddressPopupMenuInterface {
    public void OnDeleteAddress();
    public void OnSelectAddress(Integer addressId);
}
