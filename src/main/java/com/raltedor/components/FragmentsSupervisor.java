/*
 * Keeps a static ordered stack of ParentFragment objects that mirrors what the main activity shows
 * in R.id.container. add hides everything already present, then appends and shows the new
 * fragment. addFirst and addBefore insert hidden fragments deeper in the stack. onBackPressed pops
 * the top and shows the one below. check_unique trims the stack before an add, so a fragment
 * marked unique does not appear twice. Every method reaches the fragment manager through
 * Const.main_activity, so that must be set before any call.
 */
package com.raltedor.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.raltedor.R;
import com.raltedor.fragments.HomeFragment;
import com.raltedor.fragments.ParentFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class FragmentsSupervisor {
	/**
	 * The last element is the visible fragment. Lower elements are hidden but still attached.
	 * getFragments returns this same list, not a copy.
	 */
	private static List<ParentFragment> fragments = new ArrayList<ParentFragment>();
	
	public static int getSize(){
		return fragments.size();
	}
	
	public static List<ParentFragment> getFragments(){
		return fragments;
	}
	
	public static ParentFragment getLastFragment(){
		return fragments.get(getSize() - 1);
	}

    public static ParentFragment add(Class fragment, Bundle args){
        ParentFragment frag = null;
        try{
            FragmentManager fm = Const.main_activity.getSupportFragmentManager();
            frag = (ParentFragment) fragment.newInstance();
            // This writes into the caller's Bundle, so the caller's object also ends up with
            // "in_front" set to true.
            args.putBoolean("in_front", true);
            frag.setArguments(args);
            // Runs before the hide loop, so fragments removed for uniqueness are no longer in the
            // list when the others are hidden.
            check_unique(frag);
            FragmentTransaction ft = fm.beginTransaction();
            for(ParentFragment f : fragments){
               ft.hide(f);
            }
            fragments.add(frag);
            ft.add(R.id.container, frag);
            ft.commit();
            Tools.hideKeyboard();
            Const.main_activity.closePopup();
        }catch(Exception e){
           Tools.log("MainActivity","Instanciation du fragment échoué "+fragment.getName(), e);
        }
        return frag;
    }

	public static void addFirst(Class fragment, Bundle args){
		try{
			FragmentManager fm = Const.main_activity.getSupportFragmentManager();
			ParentFragment frag = (ParentFragment) fragment.newInstance();
			frag.setArguments(args);
			// Inserting at index 1 places the fragment just below the first entry, so the list
			// must already hold at least one fragment. It is attached hidden.
			fragments.add(1, frag);
			fm.beginTransaction().add(R.id.container, frag).hide(frag).commit();
		}catch(Exception e){
			Tools.log("MainActivity", "Instanciation du fragment échoué", e);
		}
	}

	public static void addBefore(ParentFragment p, Class fragment, Bundle args){
        try{
			FragmentManager fm = Const.main_activity.getSupportFragmentManager();
			ParentFragment frag = (ParentFragment) fragment.newInstance();
			frag.setArguments(args);
			// The new fragment takes p's index, which puts it directly below p. If p is not in the
			// list, indexOf gives -1, add throws, and the catch only logs it.
			fragments.add(fragments.indexOf(p), frag);
			fm.beginTransaction().add(R.id.container, frag).hide(frag).commit();
		}catch(Exception e){
			Tools.log("MainActivity", "Instanciation du fragment échoué", e);
		}
	}

    /**
     * Keeps only HomeFragment instances in the list and drops null entries. Each other fragment is
     * removed in its own transaction.
     */
    public static void removeAll(){
        FragmentManager fm = Const.main_activity.getSupportFragmentManager();
        if(fragments.size() > 0){
            List<ParentFragment> keep = new ArrayList<ParentFragment>();
            for(ParentFragment f : fragments){
                if(f == null){
                    continue;
                }
                if(f.getClass().equals(HomeFragment.class)){
                    keep.add(f);
                    continue;
                }
                fm.beginTransaction().remove(f).commit();
            }
            fragments = keep;
        }
        Const.main_activity.refreshBreadcrumb();
    }

	public static void onBackPressed(){
		FragmentManager fm = Const.main_activity.getSupportFragmentManager();
		// Needs at least two entries. The one below the top becomes visible and gets onShow, or,
		// if it is null, the whole stack is rebuilt as a fresh HomeFragment.
		ParentFragment prev_frag = fragments.get(fragments.size() - 2);
		ParentFragment frag = fragments.get(fragments.size() - 1);
		FragmentTransaction ft = fm.beginTransaction();
		// supprimer le fragment
		if(frag != null){
			ft.remove(frag);
		}
		fragments.remove(fragments.size() - 1);
		// rendre visible celui d'avant
		if(prev_frag != null){
			ft.show(prev_frag);
			ft.commit();
			prev_frag.onShow();
            Tools.hideKeyboard();
        }else{
			reset();
			add(HomeFragment.class, new Bundle());
		}
	}

	public static void reset(){
		FragmentManager fm = Const.main_activity.getSupportFragmentManager();
		// Removes every fragment the manager holds, including any not tracked in the list, and
		// then empties the list.
		if(fm.getFragments() != null){
			for(Fragment f : fm.getFragments()){
				if(f == null){
					continue;
				}
				fm.beginTransaction().remove(f).commit();
			}
		}
		fragments = new ArrayList<ParentFragment>();
	}

	/**
	 * For a unique fragment, `key` ends at the index of the first entry of the same class, and
	 * everything from there up is removed. For example, with [Home, A, B, C] and a new unique B,
	 * key is 2, so B and C go and [Home, A] remains. For uniqueLast, only a matching top entry is
	 * dropped.
	 */
	public static void check_unique(ParentFragment f){
		if(f.isUnique()){
			int key = 0;
			Boolean found = false;
			for(ParentFragment p : fragments){
				if(found){
					continue;
				}
				if(p.getClass().getName().equals(f.getClass().getName())){
					found = true;
					continue;
				}
				key++;
			}
			if(found){
				removeFragAfter(key);
			}
		}
		if(f.isUniqueLast()){
			ParentFragment last = fragments.get(fragments.size() - 1);
			if(last.getClass().getName().equals(f.getClass().getName())){
				removeFragAfter(fragments.indexOf(last));
			}
		}
	}

	private static void removeFragAfter(int i){
		int nbFrags = fragments.size();
		FragmentManager fm = Const.main_activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for(int j = i; j < nbFrags; j++){
			ft.remove(fragments.get(j));
		}
		ft.commit();
		// Removes list entries from the end down to i, so earlier indices do not shift during the
		// loop. For example, with nbFrags 4 and i 2, indices 3 and then 2 are removed.
		for(int j = nbFrags; j > i; j--){
			fragments.remove(j - 1);
		}
	}

}
