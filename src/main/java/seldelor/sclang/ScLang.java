/*
 * Wraps the native interpreter set up by ScLangLibrary: run initializes and compiles the class
 * library once, and interpret then passes source text to it. The running flag is set only when
 * compilation succeeds, so interpret does nothing until run has succeeded.
 */
package seldelor.sclang;

import com.sun.jna.Pointer;

import seldelor.sclang.internal.ScLangLibrary;

public class ScLang implements Runnable{

	boolean running = false;

	/**
	 * Callbacks are held in fields so the JNA callback objects stay reachable for as long as
	 * native code may call them.
	 */
	private ScLangLibrary.CloseGUICallback globalCloseGUICallback = new ScLangLibrary.CloseGUICallback() {
		public void callback() {
		}
	};

	private ScLangLibrary.InitGUICallback globalInitGUICallback = new ScLangLibrary.InitGUICallback() {
		public void callback() {
		}
	};

	private ScLangLibrary.VpostCallback globalVpostCallback = new ScLangLibrary.VpostCallback() {
		public void callback(String message) {
			System.out.println(message);
		}
	};

	public void interpret(String cmdline){
		if (running){
			// The command line is stored in the interpreter globals before the interpretCmdLine
			// symbol is run.
			Pointer global = ScLangLibrary.sclang_interop_get_scglobals();
			ScLangLibrary.sclang_interop_set_cmdline(global, cmdline);
			ScLangLibrary.sclang_interop_run_library(ScLangLibrary.sclang_interop_get_sym("interpretCmdLine"));
		}
	}

	public void run() {

		if (!running){
			ScLangLibrary.sclang_interop_init();
			// The compile directory is the temporary directory into which ScLangLibrary extracted
			// its resources.
			ScLangLibrary.sclang_interop_set_compile_dir(ScLangLibrary.getScLangPath());
			ScLangLibrary.sclang_interop_set_vpost_callback(globalVpostCallback);
			ScLangLibrary.sclang_interop_set_gui_init_callback(globalInitGUICallback);
			ScLangLibrary.sclang_interop_set_gui_close_callback(globalCloseGUICallback);
			// These are the size and chunkSize arguments: 4 MiB and 256 KiB.
			ScLangLibrary.sclang_interop_init_mem_pools(4194304, 262144);
			ScLangLibrary.sclang_interop_init_osc(57120);
			ScLangLibrary.sclang_interop_sched_init();
			ScLangLibrary.sclang_interop_compile_library();
			
			if(ScLangLibrary.sclang_interop_is_compiled_ok()) {
				running = true;
			}
			else {
				running = false;
			}
		}
	}

	public static void main(String [] args) {

		ScLang l = new ScLang();
		l.run();
		l.interpret("\"Hello World!\".postln;");
	}
}
