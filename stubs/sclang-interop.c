/*
 * Stand-in for the native interpreter library libsclang-interop.so: it exports the functions that
 * ScLangLibrary binds and hands the work to Debian's sclang (package supercollider-language),
 * run as a child process over pipes. There is no GUI, so the GUI callbacks are never called.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* ends a piece of code on sclang's input and runs it as interpretCmdLine */
#define CMD_END "\x1b"
/* printed by the statement sent after each piece, so that the end of its output is known */
#define MARK "\x02sclang-interop done"
#define NOT_COMPILED "Library has not been compiled successfully."

extern char **environ;

static void (*vpost)(const char *message);
static char *compile_dir;
static int mem_size, mem_growth, osc_port, compiled_ok;
static pid_t child;
static FILE *to_child, *from_child;
static char *cmdline;
static char interpretCmdLine[] = "interpretCmdLine";

/* Sends code and the marker statement, then posts each line sclang prints before the marker.
 * Returns 1 once the marker came, 0 if sclang ended or has no compiled library. */
static int send_and_post(const char *code)
{
	char *line = NULL, *mark;
	size_t size = 0;
	ssize_t len;
	int marked = 0;

	fprintf(to_child, "%s" CMD_END "\"" MARK "\".postln;" CMD_END, code);
	fflush(to_child);
	while (!marked && (len = getline(&line, &size, from_child)) > 0) {
		if (line[len - 1] == '\n')
			line[len - 1] = '\0';
		if (strcmp(line, NOT_COMPILED) == 0) {
			vpost(line);
			break;
		}
		mark = strstr(line, MARK);
		marked = mark != NULL;
		if (marked)
			*mark = '\0';
		if (!marked || mark != line)
			vpost(line);
	}
	free(line);
	return marked;
}

int sclang_interop_init(void) { return 0; }
void sclang_interop_sched_init(void) {}
void sclang_interop_set_gui_init_callback(void (*callback)(void)) {}
void sclang_interop_set_gui_close_callback(void (*callback)(void)) {}

void sclang_interop_set_vpost_callback(void (*callback)(const char *message)) { vpost = callback; }

void sclang_interop_set_compile_dir(const char *dir)
{
	free(compile_dir);
	compile_dir = strdup(dir);
}

void sclang_interop_init_mem_pools(int size, int chunkSize)
{
	mem_size = size;
	mem_growth = chunkSize;
}

void sclang_interop_init_osc(int port) { osc_port = port; }

/* Ends the child; also runs when the library is unloaded at exit. */
__attribute__((destructor)) void sclang_interop_cleanup(void)
{
	if (to_child) {
		fclose(to_child);
		fclose(from_child);
		to_child = from_child = NULL;
	}
	if (child > 0) {
		kill(child, SIGTERM);
		waitpid(child, NULL, 0);
		child = 0;
	}
}

void sclang_interop_compile_library(void)
{
	char config[4096], memory[16], growth[16], port[8];
	char *argv[] = { "sclang", "-i", "interop", "-l", config, "-m", memory, "-g", growth, "-u", port, NULL };
	int in[2], out[2];
	posix_spawn_file_actions_t actions;
	FILE *f;

	sclang_interop_cleanup();
	compiled_ok = 0;
	snprintf(config, sizeof config, "%s/sclang-interop.yaml", compile_dir);
	snprintf(memory, sizeof memory, "%d", mem_size);
	snprintf(growth, sizeof growth, "%d", mem_growth);
	snprintf(port, sizeof port, "%d", osc_port);
	if (!(f = fopen(config, "w")))
		return;
	fprintf(f, "includePaths:\n    - \"%s/SCClassLibrary\"\nexcludeDefaultPaths: true\n", compile_dir);
	fclose(f);

	setenv("QT_QPA_PLATFORM", "offscreen", 0);
	setenv("QTWEBENGINE_DISABLE_SANDBOX", "1", 0);
	pipe2(in, O_CLOEXEC);
	pipe2(out, O_CLOEXEC);
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_adddup2(&actions, in[0], 0);
	posix_spawn_file_actions_adddup2(&actions, out[1], 1);
	if (posix_spawnp(&child, "sclang", &actions, NULL, argv, environ) != 0)
		child = 0;
	posix_spawn_file_actions_destroy(&actions);
	close(in[0]);
	close(out[1]);
	to_child = fdopen(in[1], "w");
	from_child = fdopen(out[0], "r");
	/* without a child the marker never comes: the pipe reads as ended at once */
	compiled_ok = send_and_post("");
	unlink(config);
}

int sclang_interop_is_compiled_ok(void) { return compiled_ok; }

/* The globals hold only the command line. */
void *sclang_interop_get_scglobals(void) { return &cmdline; }

void sclang_interop_set_cmdline(void *global, const char *text)
{
	free(*(char **)global);
	*(char **)global = strdup(text);
}

void *sclang_interop_get_sym(const char *name)
{
	return strcmp(name, interpretCmdLine) == 0 ? interpretCmdLine : NULL;
}

void sclang_interop_run_library(void *sym)
{
	if (sym == interpretCmdLine && to_child)
		send_and_post(cmdline);
}
