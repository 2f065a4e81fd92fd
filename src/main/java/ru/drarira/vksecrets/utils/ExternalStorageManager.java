/*
 * Keeps a date in Documents/text_vk_secrets.txt on external storage and answers questions about
 * it. writeDateFirtsLaunch writes the date-only string from DateHandler, replacing any earlier
 * contents. The three checks read every line back, joined without separators. Read failures,
 * including a missing file, make each check return false.
 */
package ru.drarira.vksecrets.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import ru.drarira.vksecrets.loging.L;

public class ExternalStorageManager {

    public final static String FOLDER = "Documents";

    public static void writeDateFirtsLaunch() {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/" + FOLDER);
        // Creates Documents and any missing parents; if that fails, opening the file below throws
        // and the exception is only printed.
        dir.mkdirs();
        try {
            File file = new File(dir, "text_vk_secrets.txt");
            // Opened without append, so the file is truncated and holds only the latest date.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(DateHandler.getOnlyDate());
            myOutWriter.flush();
            myOutWriter.close();
            L.d("VkSpyFiles write success");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the stored text equals getOnlyDate's current value exactly; a trailing
     * newline does not matter, because readLine drops it.
     */
    public static Boolean isDemoVersionEnable() {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, FOLDER + "/text_vk_secrets.txt");
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            L.d("VkSpyFiles text = " + text);
            L.d("VkSpyFiles getOnlyDate = " + DateHandler.getOnlyDate());
            L.d("VkSpyFiles check equals = " + text.toString().equals(DateHandler.getOnlyDate()));
            return text.toString().equals(DateHandler.getOnlyDate());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when getAmountOnlyDate on the stored text is below 7, so 6 passes and 7 does not.
     */
    public static Boolean isDemoVersionCheckWeek() {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, FOLDER + "/text_vk_secrets.txt");
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            L.d("VkSpyFiles text = " + text);
            L.d("VkSpyFiles getAmountOnlyDate = " + DateHandler.getAmountOnlyDate(text.toString()));
            return DateHandler.getAmountOnlyDate(text.toString()) < 7;
        } catch (IOException e) {
            L.d("VkSpyFiles error");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the file can be read and its lines hold at least one character; a file of only
     * newlines gives false, and any Exception, not just IOException, gives false.
     */
    public static Boolean existVkSecretsFiles() {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, FOLDER + "/text_vk_secrets.txt");
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (Exception e) {
            return false;
        }
        return !text.toString().isEmpty();
    }

}
