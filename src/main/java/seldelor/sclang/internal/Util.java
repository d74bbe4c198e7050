/*
 * Static helpers that read the JVM's os.name and os.arch properties, copy a classpath resource
 * onto the file system, and read a whole stream as UTF-8 text; they share no state and need no
 * call order.
 */
package seldelor.sclang.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Util
{

	// the folder names under /seldelor/sclang/ that hold this platform's native files
	public static String getOsName() {
		// Lower-cased, so callers can compare against lower-case names whatever case the JVM
		// reports.
		return System.getProperty("os.name").toLowerCase();
	}

	public static String getOsArch() {
		return System.getProperty("os.arch");
	}

	public static File copyResourceToFS(String source, String target)
	throws IOException
	{
		File file = new File(target);
		// A source without a leading slash resolves relative to this class's package.
		try (InputStream in = Util.class.getResourceAsStream(source)) {
			// REPLACE_EXISTING overwrites any file already at target instead of failing.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	public static String convertStreamToString(InputStream in)
	throws IOException
	{
		// Reads to end of stream but leaves in open; closing it is the caller's job.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
