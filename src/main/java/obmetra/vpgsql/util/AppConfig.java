/*
 * Keeps application settings as string key/value pairs in a Properties object that is read from
 * and written to an XML file under the user's home config directory. load fills the properties
 * when the file exists, the typed read and write methods only convert values to and from strings
 * in memory, and only save persists them, creating the directory first. The last-check date and
 * the recent-files list are stored under the fixed keys "System.LastCheck" and "LRU.File0" upward.
 */
package obmetra.vpgsql.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class AppConfig {
    private Properties props = new Properties();
    /**
     * Resolves to the .config/vpgsql folder in the user's home; save creates it when absent, load
     * does not.
     */
    private final String configPath = System.getProperty("user.home") + File.separator + ".config" + File.separator + "vpgsql";
    private final String configFileName = configPath + File.separator + "vpgsql.xml";

    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // Загрузка настроек
    public void load() {
        Path file = Paths.get(configFileName);
        // A missing file leaves the properties empty, so every read returns its default.
        if (!Files.exists(file)) return;

        try {
            props.loadFromXML(new FileInputStream(file.toFile()));
        } catch (IOException e) {
            // Read errors are printed and not rethrown, so callers carry on with whatever
            // properties are held.
            e.printStackTrace();
        }
    }

    // Запись настроек
    public void save() {
        try {
            if (!Files.exists(Paths.get(configPath))) Files.createDirectories(Paths.get(configPath));

            Path file = Paths.get(configFileName);
            try (FileOutputStream out = new FileOutputStream(file.toFile())) {
                props.storeToXML(out, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // чтение строки
    public String readString(String keyName, String defaultValue){
        String result = props.getProperty(keyName);

        if (result == null){
            return defaultValue;
        }else{
            return result;
        }
    }

    // запись строки
    public void writeString(String keyName, String keyValue){
        props.setProperty(keyName, keyValue);
    }

    // чтение целого
    public int readInteger(String keyName, int defaultValue){
        String result = props.getProperty(keyName);

        if (result == null){
            return defaultValue;
        }else{
            // The default applies only when the key is absent; a stored value that is not a whole
            // number makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(result);
        }
    }

    // запись целого
    public void writeInteger(String keyName, int keyValue){
        this.writeString(keyName, String.valueOf(keyValue));
    }

    // чтение дробного
    public double readDouble(String keyName, double defaultValue){
        String result = props.getProperty(keyName);

        if (result == null){
            return defaultValue;
        }else{
            return Double.valueOf(result);
        }
    }

    // запись дробного
    public void writeDouble(String keyName, double keyValue){
        this.writeString(keyName, String.valueOf(keyValue));
    }

    public LocalDate getLastCheck(){
        String lastCheck = this.readString("System.LastCheck", "");

        // An absent or empty value is replaced by today's date and written back in memory; it
        // reaches disk only on a later save.
        if (StringUtils.isEmpty(lastCheck)){
            lastCheck = LocalDate.now().format(formatter);
            writeString("System.LastCheck", lastCheck);
        }

        // The stored text must match the yyyy-MM-dd pattern, otherwise parse throws
        // DateTimeParseException.
        return LocalDate.parse(lastCheck, formatter);
    }

    public void setLastCheck(LocalDate lastCheck){
        writeString("System.LastCheck", lastCheck.format(formatter));
    }


    // Lru список
    public void loadFileLruCache(FileLru lru){
        lru.clear();
        // With LRU_MAX_SIZE at 10 this reads LRU.File0 through LRU.File9 in order, skipping empty
        // slots, so the highest filled slot ends up most recently used.
        for(int i = 0; i < FileLru.LRU_MAX_SIZE; i++){
            String fileName = this.readString("LRU.File" + i, "");
            if (!StringUtils.isEmpty(fileName)) lru.putFile(fileName);
        }
    }

    public void saveFileLruCache(FileLru lru){
        int i = 0;
        // Iteration runs from least to most recently used, so the order saved here is the order
        // load puts back.
        for(String fileName : lru.values()){
            this.writeString("LRU.File" + i,  fileName);
            i++;
        }
    }
}
