/*
 * Picks an unused file path in a subfolder of the shared Pictures directory, named from the
 * current time to the second. The path is left in fullFileName, which the caller reads after the
 * call.
 */
package jp.ralrarel.android;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 公開のピクチャフォルダに新しいファイル名を作る
public class FileUtil {
	public String fullFileName;

	public void makeNewFileName(String ext) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ralrarel");
		dir.mkdirs();
		String base = "ralrarel_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(dir, base + "." + ext);
		// Two calls in the same second would clash, so a counter is added: if base.jpg exists it
		// tries base_1.jpg, then base_2.jpg, until one is free.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "_" + i + "." + ext);
		}
		fullFileName = file.getPath();
	}
}
