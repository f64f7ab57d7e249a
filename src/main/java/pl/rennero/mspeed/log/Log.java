/*
 * Appends timestamped lines to text files in an mspeed folder under the shared Documents
 * directory, and the two LogE overloads send errors to a file whose name gets an .error suffix.
 * The public log method does the writing: it creates the folder and file as needed, starts a file
 * anew once it passes the size cap, and catches any exception, printing its stack trace.
 */
package pl.rennero.mspeed.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Log {

	public static void LogE(final Context context, final String file, String message) {
		if (message != null) {
			try {
				log(context, file.concat(".error"), message, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void LogE(final Context context, final String file, Exception e) {
		if (e != null) {
			try {
				log(context, file.concat(".error"), e.toString(), true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public static void log(final Context context, final String file, String message, boolean add) {
		try {
			File moment = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"");
			if (!moment.exists()){
				moment.mkdirs();
			}
			
			File std = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),"mspeed");
			if (!std.exists()) {
				// If the folder or the file cannot be created, the call returns without writing
				// anything.
				if (!std.mkdirs()) {
					return;
				}
			}
			File LOG_PLIK = new File(std,file);
			if (!LOG_PLIK.exists()){
				if (!LOG_PLIK.createNewFile()){
					return;
				}
			}else{
				long size = LOG_PLIK.length();
				// whole megabytes; the log is started anew once this exceeds 3
				double sizeInMb = size / (1024 * 1024);
				// For example, a 3.9 MB file gives 3 and is kept, while a 4 MB file gives 4 and is
				// deleted and recreated empty.
				if (sizeInMb > 3) {
					if (!LOG_PLIK.delete()){
						return;
					}
					if (!LOG_PLIK.createNewFile()){
						return;
					}
				}
			}
			
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String formattedDate = df.format(c.getTime());
			message = formattedDate.concat(" > ").concat(message);
			// When add is true the stream opens in append mode and the line gets a trailing
			// newline; when false the file is truncated and the stamped message is written with no
			// newline.
			try (FileOutputStream faos = new FileOutputStream(LOG_PLIK, add)) {
				try (OutputStreamWriter osw = new OutputStreamWriter(faos)){
					if (add) {
						osw.append(message.concat("\n"));
					} else {
						osw.write(message);
					}
				}
				faos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
