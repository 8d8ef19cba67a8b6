/*
 * Callbacks a NotePopupMenu uses to hand off note editing and report a deletion.
 */
package com.raltedor.components.popupmenu;

import android.view.ViewGroup;

public interface NotePopupMenuInterface {
    public void OnDeleteNote();
    public void OnEditNote(Integer noteId, ViewGroup view);
}
