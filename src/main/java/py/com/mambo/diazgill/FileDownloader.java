package py.com.mambo.diazgill;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class FileDownloader {
    private static final int MEGABYTE = 1024 * 1024;
    public static void downloadFile(String fileUrl, File directory) throws IOException {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            String usuario = "admin@company.example", clave = "YOUR_ADMIN_PASSWORD";
            byte[] encodedBytes = Base64.encodeBase64((usuario + ":" + clave).getBytes());
            urlConnection.setRequestProperty("Authorization", "Basic " + new String(encodedBytes));
            urlConnection.connect();
            //Stream used for reading the data from the internet
            InputStream inputStream = urlConnection.getInputStream();
            //create a new file, to save the downloaded file
            FileOutputStream fileOutput = new FileOutputStream(directory);
            //this is the total size of the file which we are downloading
            int totalSize = urlConnection.getContentLength();
            //create a buffer...
            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0; //used to store a temporary size of the buffer
            while ((bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            //close the output stream when complete //
            fileOutput.close();
        } catch(FileNotFoundException e) {
            Log.d("DOWNLOADFILE not found", ""+e.getLocalizedMessage());
            e.printStackTrace();
            throw e;
        }
        catch (MalformedURLException e) {
            Log.d("DOWNLOADFILE bad url", ""+e.getLocalizedMessage());
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
            Log.d("DOWNLOADFILE io", ""+e.getLocalizedMessage());
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            Log.d("DOWNLOADFILE other", ""+e.getLocalizedMessage());
            e.printStackTrace();
            throw e;
        }
    }
}
