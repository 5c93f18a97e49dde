/*
 * Fills a RecyclerView with one row per file in a fixed File array, showing a label cut from the
 * file name and the file size in KB or MB. Each row is inflated from the converter list layout,
 * and the parent's Context is kept from that step so the naming helpers can read the localized
 * unknown text later. The date helpers chain from filterDateTime through the pattern check and
 * grapTimeFromPattern to formatFromPatternDate, while getFileLabel falls back to removeSuffixWav.
 * Tapping a row reports its File and position through the onItemListClick callback.
 */
package com.telrenor.ssrecorder.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioListConverterAdapter extends RecyclerView.Adapter<AudioListConverterAdapter.AudioViewHolder>{



    /**
     * Backing data; row positions index straight into it, and nothing after the constructor
     * replaces or resizes it.
     */
    private File[] allFiles;
    private onItemListClick onItemListClick;
    /**
     * Set in onCreateViewHolder, so it is null until the first row is created; filterDateTime,
     * grapTimeFromPattern and retrieveFilenameWithoutSuffixes need it for their fallback text.
     */
    private Context adapterContext;
    /**
     * Length of a name tail of the form yyyy_MM_dd__HH_mm_ss.wav, which is exactly 24 characters.
     */
    private final int DEFAULT_NAME_PATTERN_LENGTH = 24;

    /**
     * Callback the host supplies to learn which file row was tapped.
     */
    public interface onItemListClick {
        void onClickListener(File file, int position);
    }

    public AudioListConverterAdapter(File[] allFiles, onItemListClick onItemListClick) {
        this.allFiles = allFiles;
        this.onItemListClick = onItemListClick;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_format_converter_list_item, parent,false);
        adapterContext = parent.getContext();
        AudioViewHolder audioViewHolder = new AudioViewHolder(itemView);

        return audioViewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull AudioListConverterAdapter.AudioViewHolder holder, int position) {

        String absoluteFilesPath = allFiles[position].getAbsolutePath();

        File fileLongth = new File(absoluteFilesPath);
        // File.length() is in bytes and integer division truncates to whole KB, so 1500 bytes
        // becomes 1 and anything under 1024 bytes shows as 0.00 KB.
        String byteLength = String.valueOf(fileLongth.length() /1024);
        int length = Integer.parseInt(byteLength);

        String filename = allFiles[position].getName();
        holder.list_title.setText(getFileLabel(filename));
        holder.size_text.setText(size(length));

    }

    // byteLength is given in KB
    public String size(int byteLength){
        double fileSize = 0.0;
        // Only values strictly above one MB switch units: 2048 KB gives 2.00 MB, while exactly
        // 1024 KB gives 1.0, fails the test and prints 1024.00 KB.
        fileSize = (double) byteLength / 1024;

        DecimalFormat decimalFormat =new DecimalFormat("0.00");
        if (fileSize > 1){
            return decimalFormat.format(fileSize).concat( " MB");
        }else {
            return decimalFormat.format(byteLength).concat( " KB");

        }
    }

    @Override
    public int getItemCount() {
        return allFiles.length;
    }

    private boolean checkStringPattern(String input){

        Pattern pattern = Pattern.compile( "\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.wav");
        Matcher matcher = pattern.matcher( input );

        // lookingAt anchors the match at the start of input but not at its end; callers pass
        // exactly the 24-character tail.
        boolean matchFound = matcher.lookingAt();
        return matchFound;

    }

    public String filterDateTime(String filename){

        String temp = "";
        String date = "";

        // Names shorter than the stamp cannot hold it and go straight to the unknown text.
        if (filename.length() >= DEFAULT_NAME_PATTERN_LENGTH){

            temp = filename.substring(filename.length() - DEFAULT_NAME_PATTERN_LENGTH);
            boolean areDateStringPattern = checkStringPattern(temp);
            if (areDateStringPattern){

                date = grapTimeFromPattern(temp);
            }else {

                date = adapterContext.getString(R.string.unknown);
            }
        }else {

            date = adapterContext.getString(R.string.unknown);
        }

        return date;

    }

    public String grapTimeFromPattern(String filename){

        String input = filename;
        Pattern pattern = Pattern.compile("(\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}).wav" );
        Matcher matcher = pattern.matcher( input );

        String result = "";

        // find scans anywhere in the input; group 1 is the 20-character stamp without the
        // extension.
        if ( matcher.find() ) {


            String sub_result = matcher.group(1);

            result = formatFromPatternDate(sub_result);

        } else {

            result = adapterContext.getString(R.string.unknown);
        }

        return result;
    }

    public String formatFromPatternDate(String datetime){

        String temp = datetime;
        // Precondition: the input contains a double underscore, otherwise parts has one element
        // and parts[1] throws. yyyy_MM_dd__HH_mm_ss becomes yyyy_MM_dd , HH:mm:ss, since only the
        // time half gets colons.
        String[] parts = temp.split("__");

        String part2 = parts[1];
        String ft = part2.replace("_",":");

        String ss = parts[0]+" , "+ft;
        return ss;
    }

    public String getFileLabel(String fileName){

        String dates = "";
        int length = fileName.length();
        if (length > DEFAULT_NAME_PATTERN_LENGTH){

            // Keeps what precedes the 24-character tail minus one more character, the separator
            // before the stamp, whether or not the tail holds a stamp. For
            // Talk_yyyy_MM_dd__HH_mm_ss.wav (29 characters) this is substring(0, 4), giving Talk;
            // a 25-character name yields an empty prefix and drops to removeSuffixWav.
            dates =fileName.substring(0, (length - DEFAULT_NAME_PATTERN_LENGTH) -1 );
            if (dates.length() == 0){

                String removeWavSuffixes = removeSuffixWav(fileName);
                return removeWavSuffixes;
            }else {

                return dates;
            }
        }else{

            String removeWavSuffixes = removeSuffixWav(fileName);
            return removeWavSuffixes;
        }

    }

    // drops the last four characters when the name ends with .wav
    public String removeSuffixWav(String filename){

        String temp = filename;
        String first_ = "";
        Pattern pattern = Pattern.compile( "\\.wav$");
        Matcher matcher = pattern.matcher( temp );

        if ( matcher.find() ) {

            first_ = filename.substring(0, filename.length() - 4);

        } else {

            first_ = filename;
        }

        return first_;
    }

    public String retrieveFilenameSuffixes(String fileName){

        String suffixes = "";
        // Takes from the last dot on, dot included: a.b.wav gives .wav, and a name with no dot
        // gives an empty string.
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1){

            suffixes = "";
            return suffixes;
        }else{

            suffixes = fileName.substring(dotIndex);
            return suffixes;
        }
    }

    public String retrieveFilenameWithoutSuffixes(String fileName){

        String finalName = "";
        String cutName = fileName;
        // Only the piece after the last hyphen is kept: rec-clip.aac gives clip.aac, then clip. A
        // name made only of hyphens splits into no pieces, leaves finalName empty and ends in the
        // unknown text.
        String [] parts = cutName.split("-");
        if (parts.length >= 1){

            finalName = parts[parts.length-1];
            cutName =finalName;
        }

        int dotIndex = finalName.lastIndexOf(".");
        if (dotIndex == -1){

            finalName  = adapterContext.getString(R.string.unknown);
            return finalName;
        }else {

            finalName = cutName.substring(0, dotIndex);
            return finalName;
        }

    }



    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TextView list_title;
        private TextView size_text;

        public AudioViewHolder(@NonNull View itemView) {
            super(itemView);
            list_title = itemView.findViewById(R.id.list_title);
            size_text = itemView.findViewById(R.id.size_text);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while a row is being removed or not yet laid
            // out, and such taps are ignored.
            if (position == RecyclerView.NO_POSITION){
                return;
            }else {

                onItemListClick.onClickListener(allFiles[position], position);
            }
        }
    }
}
