/*
 * Shows a folder's recording files as RecyclerView rows with a label, size, time and duration, and
 * runs the per-row actions. Each bind reads the file on disk: the label and the .wav time come
 * from a fixed 24-character timestamp tail in the name, and the duration comes from
 * MediaMetadataRetriever. A click moves the single selection in selectedArray and redraws rows,
 * and the options button opens a menu that renames, deletes or shares locally or hands the file to
 * the onItemListClick listener. Deleting and clearing replace allFiles and report the new array
 * back through updateAllFiles. adapterContext is assigned only in onCreateViewHolder, so the
 * methods that read it need a view holder to have been created first.
 */
package com.telrenor.ssrecorder.Adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {

    /**
     * Backing array whose indices are the adapter positions; deletion and clearing swap in a new
     * array, while a rename replaces one entry in place.
     */
    private File [] allFiles;
    private onItemListClick onItemListClick;

    /**
     * Position-to-selected map; the click handlers and renderNextRow clear it and then put a
     * single position, so they leave at most one true entry.
     */
    public final SparseBooleanArray selectedArray = new SparseBooleanArray();
    /**
     * Length of the timestamp tail "yyyy_MM_dd__HH_mm_ss.wav": 4+1+2+1+2+2+2+1+2+1+2+4 = 24
     * characters.
     */
    private final int DEFAULT_NAME_PATTERN_LENGTH = 24;
    /**
     * Set when a view holder is created and then used for resources, dialogs, metadata reading and
     * sharing.
     */
    private Context adapterContext;

    public AudioListAdapter (File [] allFiles,onItemListClick onItemListClick){
        this.allFiles = allFiles;
        this.onItemListClick = onItemListClick;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself; the
        // parent's context is kept for later binds.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_list_item,parent,false);
        adapterContext = parent.getContext();
        return new AudioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        String path = allFiles[position].getAbsolutePath();
        File f = new File(path);
        // Whole kilobytes, truncated: a file of 5,000,000 bytes gives 4882.
        int file_size = Integer.parseInt(String.valueOf(f.length()/ 1024L));

        String name = allFiles[position].getName();
        // The suffix includes the dot, e.g. ".wav", which is what the comparisons below expect.
        String fType = retrieveFilenameSuffixes(name);

        //print label name
        holder.list_title.setText(getFileLabel(name));

        holder.list_file_size.setText(size(file_size));

        // Both branches set a background so a recycled holder does not keep a previous row's
        // highlight.
        if (selectedArray.get(position)) {
            holder.itemView.findViewById(R.id.item_root_layout).
                    setBackground(adapterContext.getDrawable(R.drawable.border));
        }
        else{
            holder.itemView.findViewById(R.id.item_root_layout).
                    setBackground(adapterContext.getDrawable(R.color.colorPrimaryDark));
        }

        // A bare absolute path parses to a Uri with no scheme, which setDataSource below is given
        // as the source.
        Uri uri = Uri.parse(path);

        // One retriever per bind; every path after setDataSource releases it before leaving.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // .wav rows take their time from the filename and .m4a rows from the last-modified date.
        // Any other suffix shows unknown.
        if(fType.equals(".wav")) {
            holder.list_time.setText(filterDateTime(name));
        }
        else if(fType.equals(".m4a")) {
            try {
                Date current = new Date(f.lastModified());
                // Locale.US keeps the digits and separators fixed regardless of the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd, HH:mm:ss", Locale.US);
                String dateText = simpleDateFormat.format(current);
                holder.list_time.setText(dateText);
            }
            catch (Exception e){
                holder.list_time.setText(adapterContext.getString(R.string.unknown));
            }

        }
        else {
            holder.list_time.setText(adapterContext.getString(R.string.unknown));
        }


        // An empty file is labelled corrupted without asking the retriever, which could not read
        // it.
        if (f.length() == 0){
            holder.list_duration.setText(adapterContext.getString(R.string.corrupted));

        }
        else if (uri != null) {
            try {
                // A file the retriever cannot open shows unknown; this branch releases and returns
                // early because the release at the end is skipped.
                retriever.setDataSource(adapterContext, uri);
            } catch (Exception e){
                holder.list_duration.setText(adapterContext.getString(R.string.unknown));
                try { retriever.release(); } catch (Exception ignored) { } // release() throws IOException on newer SDKs
                return;
            }

            // The duration metadata is a millisecond count as text, or null when the container has
            // none, which is treated as corrupted.
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if(time != null){
                int timeInmills = Integer.parseInt(time);

                // Hours, then minutes and seconds taken modulo 60: 3,723,000 ms gives 01:02:03.
                String duration = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(timeInmills),
                        TimeUnit.MILLISECONDS.toMinutes(timeInmills) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(timeInmills) % TimeUnit.MINUTES.toSeconds(1));
                holder.list_duration.setText(duration);
            }
            else{
                holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
            }

        }
        else {
            holder.list_duration.setText(adapterContext.getString(R.string.unknown));
        }
        try { retriever.release(); } catch (Exception ignored) { } // release() throws IOException on newer SDKs

    }

    @Override
    public int getItemCount() {
        return allFiles.length;
    }

    /**
     * Tries the compact form yyyyMMdd'T'HHmmss first and writes yyyy-MM-dd,HH:mm:ss; if that fails
     * it tries "yyyy MM dd" and writes yyyy-MM-dd, and returns "" when both fail.
     */
    public static String formatMediaDate(String srcDate) {
        String result = "";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd'T'HHmmss" , Locale.US);
        SimpleDateFormat sdfDur=new SimpleDateFormat("yyyy MM dd",Locale.US);
        SimpleDateFormat output1 = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss" , Locale.US);
        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        try {
            Date date=sdf.parse(srcDate);
            result= output1.format(date);
        } catch (Exception e) {
            Log.w("List", "error parsing date: ", e);
            try {
                Date d = sdfDur.parse(srcDate);
                result = output.format(d);
            } catch (Exception ex){
                Log.e("List", "error parsing date: ", ex);
                result = "";
            }
        }
            return result;
    }


    /**
     * Holds one row's views; row clicks go to onClick and the options button has its own listener
     * set up in the constructor.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {


        private ImageView play_img;
        private TextView list_title;
        private TextView list_file_size;
        private TextView list_time;
        private TextView list_duration;
        private ImageButton item_sub_menu;
        private long mLastClickTime = 0;

        public AudioViewHolder(View itemView) {
            super(itemView);

            list_title = itemView.findViewById(R.id.list_title);
            list_file_size = itemView.findViewById(R.id.list_file_size);
            list_time = itemView.findViewById(R.id.list_time);
            list_duration = itemView.findViewById(R.id.list_duration);
            play_img = itemView.findViewById(R.id.imagePlay);
            item_sub_menu = itemView.findViewById(R.id.item_options_btn);

            // The options button reports the row to the listener, moves the selection to it and
            // then opens the action menu.
            item_sub_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // NO_POSITION means the row is being removed or its layout is pending, so
                    // allFiles cannot be indexed safely and the click is dropped.
                    final int currentPosition = getAdapterPosition();

                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // The true flag tells the listener that the options button, not the row body,
                    // was pressed.
                    onItemListClick.onClickListener(allFiles[currentPosition],currentPosition,true);

                    boolean hasItemBeenSelected = false; // has your item been selected?
                    int previousSelectedPosition = 0;    // your previous selected position

                    // Finds the first selected index only so that row can be redrawn without its
                    // highlight; previousSelectedPosition is read only when one was found.
                    for (int i = 0; i<allFiles.length; i++) {
                        if (selectedArray.get(i)) {
                            hasItemBeenSelected = true;
                            previousSelectedPosition = i;
                            break;
                        }
                    }

                    // Only the old and new rows are redrawn here, while a plain row click redraws
                    // the whole list.
                    selectedArray.clear();
                    selectedArray.put(currentPosition, true);



                    if (hasItemBeenSelected){
                        notifyItemChanged(previousSelectedPosition);
                    }

                    notifyItemChanged(currentPosition);




                    PopupMenu popupMenu = new PopupMenu(itemView.getContext(), item_sub_menu);
                    // Recordings kept in a folder named m4a (any case) get their own menu; a file
                    // with no parent folder makes requireNonNull throw.
                    if(Objects.requireNonNull(allFiles[currentPosition].getParentFile()).getName().toLowerCase().equals("m4a")){
                        popupMenu.getMenuInflater().inflate(R.menu.list_item_m4a_sub_menu, popupMenu.getMenu());
                    }
                    else{
                        popupMenu.getMenuInflater().inflate(R.menu.list_item_sub_menu, popupMenu.getMenu());
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Every action uses the position captured when the options button was
                            // pressed, not one read again when the item is chosen.
                            switch(item.getItemId()){
                                case R.id.label:
                                    showAddItemDialog(itemView.getContext(),currentPosition);
                                    break;
                                case R.id.delete:
                                    // The dialog names the file so the user can confirm which
                                    // recording is removed; nothing happens until Yes is pressed.
                                    AlertDialog deleteConfirm = new AlertDialog.Builder(itemView.getContext(),R.style.MyAlertDialogTheme).setTitle(adapterContext.getString(R.string.delete_confirm))
                                            .setMessage(adapterContext.getString(R.string.sure_delete_this)+
                                                    "\n\n" + allFiles[currentPosition].getName())

                                            .setPositiveButton(adapterContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The count is read after updateAfterDeleteItem has
                                            // swapped in the shorter array, so the listener gets
                                            // the new total.
                                            updateAfterDeleteItem(currentPosition);
                                            updateFileNumber(allFiles.length);

                                        }
                                    }).setNegativeButton(adapterContext.getString(R.string.no),
                                            new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //ignore
                                        }
                                    }).create();
                                    deleteConfirm.show();
                                    break;
                                case R.id.share:
                                    shareFile(allFiles[currentPosition]);
                                    break;
                                case R.id.moveto:
                                    // Move, compress and trim are done outside the adapter; it
                                    // only passes the file and its position to the listener.
                                    onItemListClick.choosedSourceFileToMove(allFiles[currentPosition],currentPosition);
                                    break;
                                case R.id.compress:
                                    onItemListClick.navigateToCompressor(allFiles[currentPosition],currentPosition);
                                    break;
                                case R.id.trimaudio:
                                    onItemListClick.chooseAudioToTrim(allFiles[currentPosition],currentPosition);
                                    break;
                            }
                            // Returning true marks every menu click as handled, including ids with
                            // no matching case.
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            });

            itemView.setOnClickListener(this);
        }

        /**
         * Shares the recording through a content Uri from FileProvider under this authority rather
         * than a raw file path.
         */
        private void shareFile(File f) {

            Uri fileUri = FileProvider.getUriForFile(
                    adapterContext,
                    "com.telrenor.ssrecorder.fileprovider",
                    new File(f.getAbsolutePath()));

            adapterContext.grantUriPermission(adapterContext.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String filetype;
            if(f.getName().toLowerCase().endsWith("aac")){
                filetype = "audio/aac";
            }
            else if(f.getName().toLowerCase().endsWith("m4a")){
                filetype = "audio/m4a";
            }
            else{
                filetype = "audio/*";
            }

            // FLAG_GRANT_READ_URI_PERMISSION lets the app chosen in the chooser read the content
            // Uri.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, fileUri)
                    .setType(filetype)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // With no app to handle the send, the exception text is shown in a toast; the other
            // caught exceptions end the share with no message.
            try {
                adapterContext.startActivity(
                        Intent.createChooser(intent, adapterContext.getString(R.string.share)));

            } catch (ActivityNotFoundException ane) {
                Toast.makeText(adapterContext, ane.toString(), Toast.LENGTH_SHORT).show();

            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (NullPointerException e) {
            }
        }


        @Override
        public void onClick(View v) {
            final int currentPosition = getAdapterPosition();

            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }

            onItemListClick.onClickListener(allFiles[currentPosition],currentPosition,false);
            selectedArray.clear();
            selectedArray.put(currentPosition, true);

            notifyDataSetChanged();

        }

        /**
         * Passes the count straight to the listener.
         */
        public void updateFileNumber (int number) {
            onItemListClick.updateFileNumber(number);
        }
    }

    /**
     * Deletes every file on disk without checking the results, then empties the list and gives the
     * listener the empty array.
     */
    public void updateClearAll(){
        for(int i = 0; i<allFiles.length; i++){
            allFiles[i].delete();
        }

        allFiles = new File[0];
        notifyDataSetChanged();

        onItemListClick.updateAllFiles(allFiles);
    }

    /**
     * Deletes the file without checking the result and rebuilds the array without index i: with
     * five files and i = 2, the old entries 3 and 4 move to 2 and 3.
     */
    public void updateAfterDeleteItem(int i) {
        allFiles[i].delete();

        List<File> l = new ArrayList<>();

        for(int j = 0; j < allFiles.length; j++){
            l.add(j,allFiles[j]);
        }

        l.remove(i);

        allFiles = new File[l.size()];

        for(int k = 0; k < allFiles.length; k++){
            allFiles[k] = l.get(k);
        }

        // notifyItemRemoved lets RecyclerView animate just this row and shift the later ones
        // instead of rebinding all.
        notifyItemRemoved(i);

        onItemListClick.updateAllFiles(allFiles);
    }

    /**
     * Asks for a new label in a non-cancelable dialog; Confirm passes the trimmed text to
     * changeName and Cancel does nothing.
     */
    public void showAddItemDialog(Context c,final int position) {
        final EditText taskEditText = new EditText(c);

        // The frame exists so the 30-pixel side margins of the field take effect inside the dialog
        // view.
        FrameLayout container = new FrameLayout(c.getApplicationContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 30;
        params.rightMargin = 30;
        taskEditText.setLayoutParams(params);

        container.addView(taskEditText);

        taskEditText.setHint(allFiles[position].getName());

        final AlertDialog myDialog = new AlertDialog.Builder(c,R.style.MyAlertEditDialogTheme)
                .setTitle(c.getString(R.string.add_change_label))
                .setMessage(c.getString(R.string.rename_folder_rule))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(c.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = String.valueOf(taskEditText.getText()).trim();
                        changeName(text,position);
                    }
                })
                .setNegativeButton(c.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        // Shows the soft keyboard while the field has focus and hides it when focus leaves.
        taskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (myDialog.getWindow() != null) {
                    if (hasFocus) {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });

        myDialog.show();
        taskEditText.setMaxLines(1);

        // Filters check each inserted chunk: the first underscore, space or other non-letter/digit
        // replaces the whole chunk with "_", " " or "", so pasting "a-b" inserts nothing and "ab
        // c" inserts one space.
        taskEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(c.getResources().getInteger(R.integer.maxChar)),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (source.charAt(i) == '_') {
                                return "_";
                            } else if (Character.isSpaceChar(source.charAt(i))) {
                                return " ";
                            } else if (!Character.isLetterOrDigit(source.charAt(i))) {
                                return "";
                            }
                        }

                        return null;
                    }
                }
        });

        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        taskEditText.requestFocus();

    }

    /**
     * lookingAt anchors only at the start, so the 24-character tail passed in must begin with the
     * timestamp.
     */
    private boolean checkStringPattern(String targetString){

        Pattern PatternWav = Pattern.compile("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.wav");
        Pattern PatternM4a = Pattern.compile("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.m4a");

            if(PatternWav.matcher(targetString).lookingAt() || PatternM4a.matcher(targetString).lookingAt()){
                return true;
            } else{
                return false;
            }


    }

    /**
     * Example: renaming "old_" followed by a 24-character tail (28 characters) to "note" takes the
     * tail from index 4 and yields "note_" followed by that tail.
     */
    public void changeName(String s, int p){
         String oldFile = allFiles[p].getName();

         String originTime = oldFile;

         // originTime becomes the timestamp tail when the last 24 characters match its pattern, so
         // only an earlier label is dropped. A name without a tail is kept whole after the label.
         if(oldFile.length() >= DEFAULT_NAME_PATTERN_LENGTH){

             String trimText = oldFile.substring(
                     oldFile.length() - DEFAULT_NAME_PATTERN_LENGTH);
             if(checkStringPattern(trimText)){
                 originTime = trimText;
            }


         }

        // The new name is label + "_" + tail. An empty (trimmed) input keeps just the tail,
        // dropping any earlier label. A failed rename leaves the entry as it was.
        if(s.length() > 0){
            originTime = s + "_"+ originTime;
        }

        // The new name stays in the same folder; newPath and the to File point at the same place.
        String oldPath = allFiles[p].getParent();
        String newPath = oldPath + "/" +  originTime;

        String filename = oldFile;
        File folder = new File(oldPath);
        File from = new File(folder, filename);
        File to = new File(folder, originTime);
        // renameTo reports failure by returning false, so the entry is replaced only on success,
        // while the row is redrawn either way.
        if (from.renameTo(to)) allFiles[p] = new File(newPath);

        notifyItemChanged(p);
    }



    /**
     * Callbacks the adapter uses to report clicks, list and count changes, and move, compress and
     * trim requests.
     */
    public interface onItemListClick{
        void onClickListener(File file,int position,boolean subMenuClicked);
        void updateFileNumber(int number);
        void updateAllFiles(File [] updatedFiles);
        void choosedSourceFileToMove(File file, int position);
        void navigateToCompressor(File file, int position);
        void chooseAudioToTrim(File file, int position);
    }

    /**
     * Takes kilobytes: above 1024 KB it writes megabytes with two decimals, so 1536 gives "1.50
     * MB", while exactly 1024 is not above 1 MB and gives "1024.00 KB".
     */
    public String size(int i){

        double kb = i / 1024.0;
        DecimalFormat df = new DecimalFormat("0.00");
        if (kb > 1)
        {
            return df.format(kb).concat(" MB");
        }
        else
        {
            return df.format(i).concat(" KB");
        }
    }

    /**
     * Names shorter than the tail, or whose last 24 characters do not match the timestamp form,
     * get the unknown text.
     */
    public String filterDateTime(String filename){

        String didnt_find = adapterContext.getString(R.string.unknown);

        if(filename.length() >= DEFAULT_NAME_PATTERN_LENGTH){

            String time = filename.substring(
                    filename.length() - DEFAULT_NAME_PATTERN_LENGTH);
            if(checkStringPattern(time)){
                return grapTimeFromPattern(time);
            }
                return didnt_find;

        }

        return didnt_find;
    }

    /**
     * find searches anywhere, so it picks up the timestamp before the extension in the tail handed
     * over by filterDateTime.
     */
    public String grapTimeFromPattern(String filename){
        Pattern r =
                Pattern.compile("(\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}).wav");
        Matcher m = r.matcher(filename);
        if(m.find()) {
            return formatFromPatternDate(m.group(1));
        }
        else {
            return adapterContext.getString(R.string.unknown);
        }
    }

    /**
     * The input must contain "__": "yyyy_MM_dd__HH_mm_ss" becomes "yyyy_MM_dd , HH:mm:ss", the
     * date part keeping its underscores.
     */
    public String formatFromPatternDate(String oldDate){

        String [] daSplit = oldDate.split("__");
        String timeForm = daSplit[1].replace("_",":");
        String newDate =  daSplit[0] + " , " + timeForm;
        return newDate;

    }

    /**
     * Takes the text before the underscore that joins label and tail: "note_" plus a 24-character
     * tail (29 characters) gives substring(0, 4) = "note".
     */
    public String getFileLabel (String filename){

        int filenameLength = filename.length();

        if(filenameLength <= DEFAULT_NAME_PATTERN_LENGTH){
            return removeSuffixWav(filename);
        }else{

            String trimLab = filename.substring(0,
                            (filenameLength - DEFAULT_NAME_PATTERN_LENGTH) -1);

            // A 25-character name leaves an empty label, so the whole name minus .wav is shown
            // instead.
            if(trimLab.length() == 0){
                return removeSuffixWav(filename);
            }
            else{
                return trimLab;
            }
        }

    }

    public String removeSuffixWav(String s){

        Pattern r =
                Pattern.compile("\\.wav$");
        Matcher m = r.matcher(s);

        // The last four characters, ".wav", are cut only when the name ends with them.
        if(m.find()){
            return s.substring(0, s.length() - 4);
        }

        return s;

    }

    /**
     * Formats in the default locale as dd/MM/yyyy HH:mm:ss; File.lastModified returns 0 for a
     * missing file, which formats as the epoch.
     */
    public String getLastModifieDateTime(String path){

        File file = new File(path);

        Date lastModified = new Date(file.lastModified());

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        return formatter.format(lastModified);
    }

    /**
     * Selects the given position the same way a click does and redraws every row.
     */
    public void renderNextRow(int position){
        selectedArray.clear();
        selectedArray.put(position, true);

        notifyDataSetChanged();
    }

    /**
     * Splits at the last dot, so "a.b.wav" gives ".wav".
     */
    public String retrieveFilenameSuffixes(String rawFileName) {

        int i = rawFileName.lastIndexOf(".");
        if (i == -1) { // 如果没有找到“.”，代表没有后缀格式，返回""
            return "";
        } else {
            String suffix = rawFileName.substring(i);
            Log.d("FileSuffixes",suffix);
            return suffix; // 截取“.”及之后的部分，就是文件后缀了
        }

    }

    /**
     * Keeps the piece after the last '-' and drops its extension: "a-b-c.m4a" gives "c".
     */
    public String retrieveFilenameWithoutSuffixes(String rawFileName) {
        // 用“-”分割
        String[] ss = rawFileName.split("-");

        // split drops trailing empty pieces, so a name made only of '-' yields no pieces and is
        // kept whole.
        if (ss.length >= 1) {
            rawFileName = ss[ss.length - 1]; // 取最后一段
        }

        int i = rawFileName.lastIndexOf(".");
        if (i == -1) { // 如果没有找到“.”，代表没有后缀格式，返回“未知”
            return adapterContext.getString(R.string.unknown);
        } else {
            return rawFileName.substring(0, i); // 截取“.”之前的一部分字符串，就是文件名前缀了
        }
    }

}
