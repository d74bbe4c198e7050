/*
 * Copies the bundled native libraries and class-library files from the classpath into a new
 * temporary directory, then binds this class's native methods to the sclang-interop library found
 * there. All of this runs once in the static initializer, on first use of the class, so the native
 * methods and getScLangPath depend on it having completed. Every extracted file and directory is
 * marked for deletion at JVM exit.
 */
package seldelor.sclang.internal;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScLangLibrary
{

	/**
	 * Stays empty if extraction throws an IOException, because the assignment below is the last
	 * step of the try block.
	 */
	private static String sclangDir = "";

	static
	{
		try {

			// create a temp directory that we'll clean up at exit
			final String baseTempPath = System.getProperty("java.io.tmpdir");
			final File tempDir = Files.createTempDirectory(Paths.get(baseTempPath), "sclang_interop").toFile();
			tempDir.deleteOnExit();			
			// grab common shared libraries and place them in the temp directory, 
			String os = Util.getOsName();
			String arch = Util.getOsArch();
			// Platform-specific resources sit under a path built from the OS name and architecture
			// that Util reports.
			String resourcesBasePath = "/seldelor/sclang/" + os + "/" + arch;
			
			List<String> scLangDirList = getFileList(resourcesBasePath + "/contents.txt");

			for ( String fn : scLangDirList )
			{
				String source = resourcesBasePath + "/" + fn;
				String target = tempDir.getPath()+File.separator + fn; 
				File lib = Util.copyResourceToFS( source, target );
				lib.deleteOnExit();
			}

			String clBasePath = "/seldelor/sclang"; 
			List<String> classlibDirList = getFileList(clBasePath + "/contents.txt");
			
			File classlibdir = new File( tempDir.getPath() + File.separator +"SCClassLibrary" );
			classlibdir.mkdir();
			classlibdir.deleteOnExit();
			

			for ( String fn : classlibDirList )
			{	
				// Class-library entries lose their first two characters, so an entry
				// ./Common/Foo.sc is read from /seldelor/sclang/Common/Foo.sc and written to
				// Common/Foo.sc below the temp directory.
				String source = clBasePath + "/" + fn.substring(2);
				String target = tempDir.getPath() + File.separator + fn.substring(2); 
				File f = new File(target).getParentFile();
				
				mkTempSubdirs(f);
				File lib = Util.copyResourceToFS(source, target);
				lib.deleteOnExit();
			}

			// The search path must be set before Native.register, which looks for sclang-interop
			// in that directory and binds every native method declared in this class to it.
			System.setProperty( "jna.library.path", tempDir.getPath() );
			Native.register("sclang-interop" );


			sclangDir = tempDir.getPath();

		} catch ( IOException ex )
		{
		}

	}
	
	public static String getScLangPath() {
		return sclangDir;
	}

	// creates missing directories below SCClassLibrary, each removed at exit
	private static void mkTempSubdirs(File dir)
	{
		// Missing ancestors are created and registered for deletion before the directory itself.
		// Because deleteOnExit deletes in reverse registration order, nested directories and files
		// are removed before their parents. Recursion stops at SCClassLibrary or at a parent that
		// already exists.
		File parent = dir.getParentFile();
		if (!parent.getName().equals("SCClassLibrary") && !parent.exists())	{			
			mkTempSubdirs(parent);
		}

		if (!dir.exists())
		{
			dir.mkdir();
			dir.deleteOnExit();
		}
	}

	public static List<String> getFileList(String path)
	throws IOException
	{		
		List<String> retval = new ArrayList<>();

		InputStream in = ScLangLibrary.class.getResource( path ).openStream();
		// The whole resource is read and split on newlines, giving one file name per element.
		String[] contents = Util.convertStreamToString( in ).split("\n");	
		
		retval.addAll( Arrays.asList( contents ) );
		in.close();
		return retval;
	}
	
	// just the native funcs
	public static native void sclang_interop_set_compile_dir(String dir);
	public static native boolean sclang_interop_is_compiled_ok();
	public static native void sclang_interop_set_cmdline(Pointer global, String cmdline);
	public static native void sclang_interop_init_mem_pools(int size, int chunkSize);
	public static native void sclang_interop_compile_library();
	public static native void sclang_interop_run_library(Pointer sym);
	public static native Pointer sclang_interop_get_scglobals();
	public static native void sclang_interop_sched_init();
	public static native Pointer sclang_interop_get_sym(String name);
	public static native void sclang_interop_init_osc(int port);

	public static native void sclang_interop_set_vpost_callback(VpostCallback callback);
	public static native void sclang_interop_set_gui_init_callback(InitGUICallback callback);
	public static native void sclang_interop_set_gui_close_callback(CloseGUICallback callback);

	public static native int sclang_interop_init();
	public static native void sclang_interop_cleanup();

	/**
	 * JNA callback interfaces declare a single method, and VpostCallback receives each message the
	 * interpreter posts.
	 */
	public interface VpostCallback extends StdCallLibrary.StdCallCallback
	{
		void callback(String message);
	}

	public interface CloseGUICallback extends StdCallLibrary.StdCallCallback
	{
		void callback();
	}

	public interface InitGUICallback extends StdCallLibrary.StdCallCallback
	{
		void callback();
	}
}
