/*
 * Shows the app's folders, which sit directly under the external files directory, as a selectable
 * list, and creates, renames and deletes them on disk. The adapter owns a File array. After each
 * add or rename it rebuilds and re-sorts that array with a locale Collator, then pushes it back
 * through the onItemListClick callbacks so the host's copy, count and scroll position follow. The
 * current folder is stored through FolderListFragment's read and save helpers, and "VARecorder"
 * stands for the default that delete and clear fall back to. Selection is a single highlighted
 * position in selectedArray, cleared and reset before each notify.
 */
package com.telrenor.ssrecorder.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.Fragments.FolderListFragment;
import com.telrenor.ssrecorder.R;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {


    /**
     * Folders shown, in display order. Positions here are the same positions used as selectedArray
     * keys and passed to the callbacks. The array is replaced rather than resized when folders are
     * added, removed or cleared.
     */
    private File[] allFiles;
    /**
     * Set on each onCreateViewHolder from the parent, so it is null until the first holder exists.
     * Delete, rename, clear and the toast helper all depend on it.
     */
    private Context adapterContext;
    private onItemListClick onItemListClick;  // activity interface


    public FolderListAdapter(File[] filesArray, onItemListClick onItemClickListener){
        allFiles = filesArray;
        onItemListClick = onItemClickListener;
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false);
        adapterContext = parent.getContext();
        return new FolderViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final FolderViewHolder holder, final int position) {
        String folderName = allFiles[position].getName();
        holder.list_title.setText(folderName);

        // Counts the entries of the same-named folder under the external files directory rather
        // than using the File held here. listFiles returns null when that path is not a readable
        // directory, and that case is shown as 0.
        File m = new File( adapterContext.getExternalFilesDir(null), allFiles[position].getName());
        File[] filesArray = m.listFiles();
        holder.list_filesNumber.setText(" ( "+ String.valueOf(filesArray == null ? 0 : filesArray.length) +" )");

        // selected highlight
        if(selectedArray.get(position)){
            holder.itemView.findViewById(R.id.item_root_layout).setBackground(adapterContext.getDrawable(R.drawable.border));
        }else{
            holder.itemView.findViewById(R.id.item_root_layout).setBackground(adapterContext.getDrawable(R.color.colorPrimaryDark));
        }

    }



    @Override
    public int getItemCount() {
        return allFiles.length;
    }



    // for mainActivity to add items
    public void add(Context context, String newFolderName) {
        // Copies the array into a list only so it can append; the directory is created on disk
        // before the array is rebuilt.
        List<File> folderList = new ArrayList<>();
        for(File x : allFiles){
            folderList.addAll(Collections.singletonList(x));
        }
        File newFolderFile = new File(context.getExternalFilesDir(null), newFolderName);
        newFolderFile.mkdirs();
        // to show list for confirm create
        folderList.add(newFolderFile);
        allFiles = folderList.toArray(new File[0]);

        // re-sort the folders
        String[] allFolders = new String[allFiles.length];
        // Sorts full path strings with the default-locale Collator; all share one parent, so the
        // order is by folder name. Example: plain String order puts "Banana" before "apple"
        // because uppercase codes are lower, while the Collator puts "apple" first.
        for(int i = 0; i < allFiles.length; i++)
            allFolders[i] = allFiles[i].toString();
        Arrays.sort(allFolders, Collator.getInstance());
        // Rebuilt File objects compare equal to new File(dir, name) because File.equals compares
        // paths, which the indexOf below relies on.
        for(int i = 0; i < allFiles.length; i++)
            allFiles[i] = new File(allFolders[i]);

        folderList.clear();// re-for show
        for(File x : allFiles){
            folderList.addAll(Collections.singletonList(x));
        }

        File newFolderFileAfterSort =  new File(context.getExternalFilesDir(null), newFolderName);
        // Position of the new folder after sorting, used both for the highlight and for the
        // scroll; indexOf gives -1 if the path is not in the list.
        int currentFolderIndex = folderList.indexOf(newFolderFileAfterSort);


                // update the fileNumber
        onItemListClick.updateFileNumber(allFiles.length);
        onItemListClick.updateAllFiles(allFiles);

        // Only the new folder stays highlighted. notifyDataSetChanged must follow the selection
        // change so every visible row rebinds its background.
        selectedArray.clear();
        selectedArray.put(currentFolderIndex,true);
        notifyDataSetChanged();// for update view and selectedArray
        // The scroll is requested after the data change so the target position exists in the
        // updated list.
        onItemListClick.scrollToAddOrEditItem(currentFolderIndex);
    }



    /**
     * Highlights the row of the stored current folder and returns its position, or -1. The default
     * "VARecorder" (any case) returns -1 straight away, and a name not found also returns -1; in
     * both cases the selection is left as it was.
     */
    public int calculateIndexByFolderName(Context context) {
        String currentFolderPath = FolderListFragment.readTheCurrentFolder(context);

        int index = -1;
        if(!currentFolderPath.toLowerCase().equals("VARecorder".toLowerCase())){

            List<File> folderList = new ArrayList<>(); // convert File[] to List
            for(File x : allFiles){
                folderList.addAll(Collections.singletonList(x));
            }
            index = folderList.indexOf(new File(context.getExternalFilesDir(null), currentFolderPath));

            if(index >= 0){
                selectedArray.clear();
                selectedArray.put(index, true);
                notifyDataSetChanged();
            }
        }

        return index;
    }


    /**
     * Callbacks to the host: the folder count, the new array, the row to scroll to, the current
     * folder's display name, and row taps.
     */
    public interface onItemListClick{
        void updateFileNumber(int fileNumber);
        void updateAllFiles(File [] allFiles);
        void scrollToAddOrEditItem(int index);
        void updateCurrentFolderUI(String currentFolder);
        void onClickListener(File file, int position);
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView list_title;
        private TextView list_filesNumber;

        private ImageButton list_deleteBtn;
        private ImageButton list_changeNameBtn;
        public ConstraintLayout itemRootLayout;

        /**
         * Shared by the delete and rename buttons of this holder, so a tap on either within 500 ms
         * of the last accepted tap on either is ignored.
         */
        private long mLastClickTime = 0; // For double click guard on rename and delete

        public FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            list_title = itemView.findViewById(R.id.list_title);
            list_deleteBtn = itemView.findViewById(R.id.folderDeleteBtn);
            list_changeNameBtn = itemView.findViewById(R.id.folderRenameBtn);
            list_filesNumber  = itemView.findViewById(R.id.filesNumberTxt);
            itemRootLayout = itemView.findViewById(R.id.item_root_layout);

            list_deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Preventing multiple click
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Captured now and used later when Yes is pressed. NO_POSITION means the row
                    // is being removed or is not yet laid out.
                    final int index = getAdapterPosition();
                    if(index == RecyclerView.NO_POSITION) return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogTheme);
                    builder.setTitle(""+adapterContext.getString(R.string.delete_confirm))
                            .setMessage(""+adapterContext.getString(R.string.sure_delete_folder) +"\n\n" +allFiles[index].getName())
                            .setPositiveButton("" + adapterContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Removes the folder first so that the count passed next is
                                    // the reduced array length.
                                    updateAfterDeleteItem(index);
                                    updateFileNumber(allFiles.length);
                                }
                            })
                            .setNegativeButton("" + adapterContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    AlertDialog ad = builder.create();
                    ad.show();
                }
            });


            list_changeNameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Preventing multiple click
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    int index = getAdapterPosition();
                    if(index == RecyclerView.NO_POSITION) return;

                    renameFolderDialog(view.getContext(), index);
                }
            });

            itemView.setOnClickListener(this);
        }



        /**
         * A tap on the whole row hands the File and its position to the host, which decides what
         * selecting a folder does.
         */
        @Override
        public void onClick(View view){
            // prevent app crash when double click fast
            final int index = getAdapterPosition();
            if(index == RecyclerView.NO_POSITION) return;

            onItemListClick.onClickListener(allFiles[index], index);
        }
        void updateFileNumber(int fileNumbers){
            onItemListClick.updateFileNumber(fileNumbers);
        }

    }


    //region for showing bg in list when selected item changed
    public final SparseBooleanArray selectedArray = new SparseBooleanArray();
    //endregion

    //region for delete all btn
    private void myClearAllNotify(){
        // Resets the stored current folder to the default before notifying, since the folder it
        // pointed to may be gone.
        FolderListFragment.saveTheCurrentFolder(adapterContext, "VARecorder");
        notifyDataSetChanged();
        onItemListClick.updateFileNumber(allFiles.length);
        onItemListClick.updateCurrentFolderUI(adapterContext.getString(R.string.app_default_folder));
        onItemListClick.updateAllFiles(allFiles);
    }

    /**
     * Deletes each folder on disk, then empties the array whatever each deletion returned, so the
     * host is told the count is zero.
     */
    public void clearAllFolders(){
            for(int i = 0; i < allFiles.length; i++){
                deleteFolder(allFiles[i].getName()); // first get the folders details, then delete them one by one
            }

            allFiles = new File[0];
            myClearAllNotify();
    }
    //endregion

    //region for single item delete btn
    private void updateAfterDeleteItem(int index) {
        // Order matters here. The current-folder check must run before the array shrinks, and
        // calculateIndexByFolderName must run after it, so the highlight lands on the current
        // folder's new position.
        selectedArray.clear();
        // This is an exact, case-sensitive name match; if the deleted folder was current, the
        // default takes over both in storage and in the UI.
        if(FolderListFragment.readTheCurrentFolder(adapterContext).equals(allFiles[index].getName())){
            FolderListFragment.saveTheCurrentFolder(adapterContext, "VARecorder");
            onItemListClick.updateCurrentFolderUI(adapterContext.getString(R.string.app_default_folder));
        }
        deleteFolder(allFiles[index].getName());
        List<File> folderList = new ArrayList<>();
        for(int i = 0, len = allFiles.length; i < len; i++){
            folderList.add(i, allFiles[i]);
        }
        // delete from list
        folderList.remove(index);
        // convert back to File[]
        int newSize = folderList.size();
        allFiles = new File[newSize];
        for(int i = 0; i < newSize; i++) allFiles[i] = folderList.get(i);

        // Re-highlights the current folder in the shortened array. When the current folder is now
        // the default it returns -1, and the selection stays cleared.
        calculateIndexByFolderName(adapterContext);
        // show change
        notifyItemRemoved(index);
        onItemListClick.updateAllFiles(allFiles);
    }


    //endregion


    //region  for change name btn
    // rename existed folder

    public void renameFolderDialog(Context context, final int index) {
        // Builds a non-cancelable dialog with the input inside a FrameLayout so its 30 px side
        // margins apply. Confirm trims the text, checks it with isNameValid, then either calls
        // changeName or shows the matching error toast.
        final EditText taskEditText = new EditText(context);

        FrameLayout container = new FrameLayout(context.getApplicationContext());
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);

        final AlertDialog myAlertDialog = new AlertDialog.Builder(context, R.style.MyAlertEditDialogTheme)
                .setTitle(""+context.getString(R.string.rename_folder_title))
                .setMessage("" + context.getString(R.string.rename_folder_rule) + "  :  "+ allFiles[index].getName())
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(""+ context.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String newFolderName = String.valueOf(taskEditText.getText()).trim();

                        int newFolderNameStatus = isNameValid(newFolderName);

                        // Status codes from isNameValid: 0 renames, -1 means empty, -2 means the
                        // name exists, and any other value (-3) means a reserved name.
                        if(newFolderNameStatus == 0)                changeName(newFolderName, index);
                        else{
                            if(newFolderNameStatus == -1)           showPromptMsg(adapterContext.getString(R.string.empty_folder_name), false);
                            else if(newFolderNameStatus == -2)      showPromptMsg(adapterContext.getString(R.string.same_folder_name_err), false);
                            else                                    showPromptMsg(adapterContext.getString(R.string.used_reserved_err), false);
                        }
                    }
                })
                .setNegativeButton( "" + context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        // show the keyboard while the edit text has focus, hide it otherwise
        taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // getWindow can return null before the dialog is attached; mode changes are
                // skipped in that case.
                if(myAlertDialog.getWindow() != null){
                    if (hasFocus) {
                        myAlertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                    else {
                        myAlertDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });

        // The filters, input type and focus request are applied after show.
        myAlertDialog.show();

        taskEditText.setMaxLines(1);
        // Length is capped by R.integer.maxChar, and the character filter runs after it.
        taskEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.maxChar)),
                new InputFilter() {
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {
                        // Checks the inserted characters in order and stops at the first
                        // underscore, space character or other non-letter-or-digit, which replaces
                        // the whole insertion with "_", " " or nothing. Example: pasting "ab_c"
                        // inserts "_", pasting "a-b" inserts nothing, and typing "x" is kept
                        // because null accepts the input unchanged.
                        for (int i = start; i < end; i++) {
                            if (src.charAt(i) == '_' ) {
                                return "_";
                            }
                            if(Character.isSpaceChar(src.charAt(i))) { return " ";}
                            if (!Character.isLetterOrDigit(src.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
        // Plain text with keyboard suggestions turned off.
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        taskEditText.requestFocus();
    }

    private void showPromptMsg(String msg, boolean isSeekBarChange) {
        Toast myCustomToast = Toast.makeText(adapterContext, msg, Toast.LENGTH_LONG);
        // Use the Toast's .getView() method to get the Toast's View...
        View myCustomToastView = myCustomToast.getView();
        if (myCustomToastView == null) { myCustomToast.show(); return; } // text toasts have no view on newer platforms

        TextView tv = (myCustomToastView.findViewById(android.R.id.message));
        tv.setTextColor(adapterContext.getColor(R.color.default_color));

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(50);
        // Every call in this class passes false, which gives the recording color background.
        if(isSeekBarChange)
            shape.setColor(adapterContext.getResources().getColor(R.color.colorThresholdSeekbar, null));
        else
            shape.setColor(adapterContext.getResources().getColor(R.color.colorRecording, null));
        myCustomToastView.setBackground(shape);
        tv.setPadding(20,0,20,0);

        // Show our Toast
        myCustomToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        myCustomToast.show();
    }

    /**
     * The checks run in a fixed order, so a name that both exists and is reserved reports -2.
     * Existence is case-sensitive, but reserved names are compared ignoring case: "Default" gives
     * -3 unless an entry named exactly "Default" exists.
     */
    private int isNameValid(String folderName){  // 0 valid, -1 empty, -2 existed, -3 reserved
        if(folderName.isEmpty()) return -1;
        if(directoryNameExisted(folderName)) return -2;
        if(folderName.trim().toLowerCase().equals(adapterContext.getString(R.string.app_default_folder).toLowerCase()))// to reserved for default
            return -3;
        else if(folderName.trim().toLowerCase().equals("default")) return -3;
        else if(folderName.trim().toLowerCase().equals("VARecorder".toLowerCase())) return -3;
        else if(folderName.trim().toLowerCase().equals("m4a".toLowerCase())) return -3;
        return 0;
    }

    private boolean directoryNameExisted(String theName) {
        // Lists every entry under the external files directory, files included, and matches names
        // exactly, so "Music" and "music" count as different.
        File[] newFoldersArray  = new File(adapterContext.getExternalFilesDir(null), "").listFiles();

        boolean foundExist = false;
        List<File> folderList = new ArrayList<>();

        for(File f : newFoldersArray){
            if(theName.equals(f.getName())){
                foundExist = true;
                break;
            }
        }
        return foundExist;
    }

    /**
     * Renames on disk and re-sorts. The renamed folder always becomes both selected and current,
     * whether or not it was current before. A rename that fails on disk is reported and changes nothing.
     */
    private void changeName( String newName, int index) {
        String oldName =  allFiles[index].getName();

        File oldFile = new File(adapterContext.getExternalFilesDir(null), oldName);
        File newFile = new File(adapterContext.getExternalFilesDir(null), newName);
        // renameTo reports failure by returning false. Returning here leaves the array, the
        // selection and the stored current folder unchanged.
        if (!oldFile.renameTo(newFile)) {
            showPromptMsg(adapterContext.getString(R.string.rename_folder_error), false);
            return;
        }

        // Updating the slot before sorting keeps the array in step with the disk.
        allFiles[index] = newFile;

        // change title if current show
        String currentName = FolderListFragment.readTheCurrentFolder(adapterContext);
        if(currentName.equals(oldName)){
            FolderListFragment.saveTheCurrentFolder(adapterContext, newName);
            onItemListClick.updateCurrentFolderUI(newName);
        }

        // Same Collator sort as add. The renamed folder may move, so its position is looked up
        // again below instead of reusing index.
        String[] allFolders = new String[allFiles.length];
        for(int i = 0; i < allFiles.length; i++)
            allFolders[i] = allFiles[i].toString();
        Arrays.sort(allFolders, Collator.getInstance());
        for(int i = 0; i < allFiles.length; i++)
            allFiles[i] = new File(allFolders[i]);

        List<File> folderList = new ArrayList<>();
        for(File x : allFiles){
            folderList.addAll(Collections.singletonList(x));
        }
        int currentFolderIndex =  folderList.indexOf(new File (adapterContext.getExternalFilesDir(null), newName));


        onItemListClick.updateAllFiles(allFiles);
        // select the renamed folder
        selectedArray.clear();
        selectedArray.put(currentFolderIndex,true);
        FolderListFragment.saveTheCurrentFolder(adapterContext, newName);
        onItemListClick.updateCurrentFolderUI(newName);

        notifyDataSetChanged();

        onItemListClick.scrollToAddOrEditItem(currentFolderIndex);
    }



    //endregion

    //region for deletion
    private void deleteFolder(String name) { // delete folder
        // Removes only direct children, then the folder itself. File.delete returns false on a
        // non-empty directory, so a child directory with contents stays, and the folder stays with
        // it. A name that is not a directory is left alone.
        File dir = new File(adapterContext.getExternalFilesDir(null), name);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if(children == null) return;
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
            dir.delete();
        }
    }
    //endregion


    //region for listItem Info
    public String getLastModifieDateTime(String path){
        // lastModified returns 0 for a missing file, which formats as the epoch start. The pattern
        // uses the device's default time zone.
        File file = new File(path);
        Date lastModDate = new Date(file.lastModified());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String date_string = simpleDateFormat.format(lastModDate);
        return date_string;
    }

    //endregion


}
