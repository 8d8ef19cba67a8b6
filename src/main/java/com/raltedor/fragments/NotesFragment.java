/*
 * Lists the notes attached to one object, identified by cls and obj_1 to obj_3, and hosts
 * NoteFragment children to add or edit them. init runs a task that rebuilds the list from
 * FldObjNotesDb, cancelling any earlier run; notes created by the signed-in user get a popup menu
 * whose callbacks reach OnEditNote and OnDeleteNote. The edit_mode flag is set when an editor
 * opens and cleared by the child through setEditMode; it blocks a second editor and stops the list
 * being rebuilt under an open one. While the fragment is resumed, a broadcast under the key from
 * getBroadcastString also triggers init.
 */
package com.raltedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.asynctask.ImageAsyncTask;
import com.raltedor.components.popupmenu.NotePopupMenu;
import com.raltedor.components.popupmenu.NotePopupMenuInterface;
import com.raltedor.includes.fld.FldObjNotesDb;
import com.raltedor.includes.tools.Tools;
import com.raltedor.includes.tools.ToolsRes;

/**
 * Notes
 *
 * Parameters:
 *  - cls(required) : object type
 *  - obj_1(required) : parent id
 *  - obj_2(optional)
 *  - obj_3(optional)
 *
 *
 * Register receiver
 * Events:
 *   - broadcast received => NotesFragment#init
 *   - NotesFragment#OnDeleteNote => NotesFragment#init
 *
 */
public class NotesFragment extends ParentFragment implements NotePopupMenuInterface {


    /**
     * Zero means absent; cls and obj_1 must both be non-zero for the list to show.
     */
    private Integer cls_id = 0;
    private Integer obj_1 = 0;
    private Integer obj_2 = 0;
    private Integer obj_3 = 0;

    private FrameLayout noteFragmentLayout;
    private Button note_add;
    private LinearLayout note_list;

    /**
     * Holds only the add-note editor; an editor opened by OnEditNote is kept in a local variable
     * instead, so the removal in onPreExecute does not apply to it.
     */
    private NoteFragment noteFragment;
    /**
     * True while an add or edit editor is open.
     */
    private Boolean edit_mode = false;

    /**
     * Last started list task, kept so the next init can cancel it.
     */
    public init init;

    /**
     * Broadcast
     */
    // Define the callback for what to do when data is received
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any broadcast under this fragment's key rebuilds the list.
            init();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_notes, container, false);

        Bundle bundle = this.getArguments();

        // Retrieve parameter
        if(bundle.containsKey("cls")) {
            cls_id = bundle.getInt("cls");
        }
        // Parameter obj_1
        if(bundle.containsKey("obj_1")) {
            obj_1 = bundle.getInt("obj_1");
        }
        // Parameter obj_2
        if(bundle.containsKey("obj_2")) {
            obj_2 = bundle.getInt("obj_2");
        }
        // Parameter obj_3
        if(bundle.containsKey("obj_3")) {
            obj_3 = bundle.getInt("obj_3");
        }

        if(cls_id.equals(0) || obj_1.equals(0)) {
            root = (LinearLayout) inflater.inflate(R.layout.fragment_404, container, false);
            return root;
        }

        note_list = (LinearLayout) root.findViewById(R.id.note_list);

        // Note view result
        noteFragmentLayout = (FrameLayout) root.findViewById(R.id.noteFragment);
        // The add-note container stays hidden until the add button is pressed.
        noteFragmentLayout.setVisibility(View.GONE);

        // Click sur button add notes
        note_add = (Button) root.findViewById(R.id.note_add);

        note_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Note is edit mode
                if(edit_mode) {
                    // Only one editor may be open at a time.
                    Tools.alertError(ToolsRes.getString(R.string.please_end_edit_before_note_add));
                    return;
                }

                note_add.setVisibility(View.GONE);
                noteFragmentLayout.setVisibility(View.VISIBLE);

                // The child gets no "id", so it treats this as a new note for this object.
                Bundle args = new Bundle();
                args.putInt("cls", cls_id);
                args.putInt("obj_1", obj_1);
                args.putInt("obj_2", obj_2);
                args.putInt("obj_3", obj_3);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                noteFragment = new NoteFragment();
                noteFragment.setArguments(args);
                ft.add(noteFragmentLayout.getId(), noteFragment);
                ft.commit();

                // Once set, the next init run cancels itself rather than rebuilding over the open
                // editor.
                edit_mode = true;
            }
        });

        init();

        return root;
    }


    public void setEditMode(Boolean mode) {
        edit_mode = mode;
    }


    public void init() {
        // Cancelling the previous AsyncTask stops its onPostExecute, so only the newest list is
        // shown.
        if(init != null) init.cancel(true);
        init = new init();
        init.execute();
    }

    private class init extends AsyncTask<Integer, Void, View> {

        LinearLayout wrapper;
        @Override
        protected void onPreExecute() {
            // While editing, the task cancels itself so onPostExecute will not replace the list.
            // The rest of this method is then skipped.
            super.onPreExecute();

            // Notes is edit mode
            if(edit_mode) {
                cancel(true);
                return;
            }
            // Note fragment exist ? remove
            if(noteFragment != null) {
                // After an add finishes, the add button returns and the add editor is detached
                // before the rebuild.
                note_add.setVisibility(View.VISIBLE);
                noteFragmentLayout.setVisibility(View.GONE);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.remove(noteFragment);
                ft.commit();
            }

            // wrapper is built here on the main thread and filled in doInBackground.
            wrapper = new LinearLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapper.setLayoutParams(params);
            wrapper.setOrientation(LinearLayout.VERTICAL);
        }

        @Override
        protected View doInBackground(Integer... integers) {

            // Rows for this exact combination of class and three object ids.
            Cursor notes = FldObjNotesDb.getInstance().get(cls_id, obj_1, obj_2, obj_3);

            if (notes.getCount() == 0) {
                notes.close();
                // An empty wrapper still replaces the list in onPostExecute, so deleting the last
                // note clears the view.
                return wrapper;
            }

            LayoutInflater inflater = getLayoutInflater(null);


            LinearLayout note;
            while(notes.moveToNext()) {

                // Inflate layout
                note = (LinearLayout) inflater.inflate(R.layout.listview_note, null);

                // Note Id
                note.setTag(R.string.TAG_NOTE_ID,
                        notes.getInt(notes.getColumnIndex("id")));

                // Author image
                final ImageView view_author_img = (ImageView) note.findViewById(R.id.note_img);
                // The author's image id is kept on the view as a tag and loaded at 250x250.
                view_author_img.setTag(R.string.TAG_IMG_ID,
                        notes.getInt(notes.getColumnIndex("author_img_id")));
                new ImageAsyncTask(view_author_img, "250x250", true,
                        notes.getInt(notes.getColumnIndex("author_img_id"))).execute();

                ((TextView) note.findViewById(R.id.note_title)).setText(
                        notes.getString(notes.getColumnIndex("name")));
                ((TextView) note.findViewById(R.id.note_date)).setText(
                        notes.getString(notes.getColumnIndex("date_created")));
                ((TextView) note.findViewById(R.id.note_author)).setText(
                        notes.getString(notes.getColumnIndex("author")));
                ((TextView) note.findViewById(R.id.note_content)).setText(
                        notes.getString(notes.getColumnIndex("content")));

                // Current user is creator ?
                if (Integer.valueOf(notes.getInt(notes.getColumnIndex("usr_id")))
                        .equals(Authenticator.getUserId())) {
                    // Only the creator's notes respond to taps; the popup gets the row as its
                    // parent view and this fragment as the callback target.
                    note.setClickable(true);
                    note.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new NotePopupMenu(activity, (ViewGroup) view, NotesFragment.this).show();
                        }
                    });
                }

                wrapper.addView(note);
            }

            notes.close();

            return wrapper;
        }

        @Override
        protected void onPostExecute(View result) {
            // The previous list is dropped entirely before the new wrapper is added.
            note_list.removeAllViews();
            note_list.addView(result);
        }
    }


    /**
     * Turns the tapped row into the host of an editor for note_id: the row's children are removed
     * and replaced by a new FrameLayout.
     */
    @Override
    public void OnEditNote(Integer note_id, ViewGroup parent_view) {

        // Note is edit mode
        if(edit_mode) {
            Tools.alertError(ToolsRes.getString(R.string.please_end_note_before_next));
            return;
        }

        edit_mode = true;
        // Show note edit fragment
        parent_view.removeAllViews();

        // Create a new FrameLayout
        FrameLayout frame_note = new FrameLayout(activity);
        FrameLayout.LayoutParams params_note = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frame_note.setLayoutParams(params_note);
        // Gives this container its own id so the transaction can find it inside the row.
        frame_note.setId(Tools.generateViewId());
        parent_view.addView(frame_note);
        // The row stops responding to taps, so taps inside the editor do not reopen the popup.
        parent_view.setClickable(false);

        Bundle args = new Bundle();
        // Only "id" is passed, so the child edits this note and needs no object ids.
        args.putInt("id", note_id);

        NoteFragment noteFragment = new NoteFragment();
        noteFragment.setArguments(args);

        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.add(frame_note.getId(), noteFragment);
        ft.commit();
    }
    @Override
    public void OnDeleteNote() {
        // A delete is shown by rebuilding the whole list.
        init();
    }


    /**
     * Key built from all four ids, e.g. cls 4, obj_1 12, obj_2 0 and obj_3 0 give
     * "NotesFragment-4-12-0-0"; a sender must use the same four values to reach this fragment.
     */
    public static String getBroadcastString(Integer cls_id, Integer obj_1, Integer obj_2, Integer obj_3) {
        return "NotesFragment-"+ cls_id +"-"+ obj_1 +"-"+ obj_2 +"-"+ obj_3;
    }

    @Override
    public void onResume() {
        // Registered in onResume and unregistered in onPause, so broadcasts are handled only while
        // the fragment is resumed.
        activity.registerBroadcast(myReceiver, getBroadcastString(cls_id, obj_1, obj_2, obj_3));
        super.onResume();
    }

    @Override
    public void onPause() {
        activity.unregisterBroadcast(myReceiver);
        super.onPause();
    }
}
