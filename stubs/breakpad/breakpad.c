/*
 * Plain stand-in for Google Breakpad's crash handler, which is not served and not rebuilt here.
 * Once set up with a dump path it handles SIGABRT only (the JVM needs its own SIGSEGV handler):
 * it writes a dump file <path>/<pid>-<time>.dmp, then lets the abort end the process.
 */
#include "breakpad.h"

#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static char dump_file[4096];

static void write_dump(int signal_number)
{
    char record[64];
    int length = snprintf(record, sizeof record, "MDMP signal %d pid %d\n", signal_number, (int) getpid());
    int fd = open(dump_file, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd >= 0)
    {
        write(fd, record, length);
        close(fd);
    }
    signal(signal_number, SIG_DFL);
    raise(signal_number);
}

void breakpad_install_handler(const char *dump_path)
{
    snprintf(dump_file, sizeof dump_file, "%s/%d-%ld.dmp", dump_path, (int) getpid(), (long) time(NULL));
    struct sigaction action;
    memset(&action, 0, sizeof action);
    action.sa_handler = write_dump;
    sigaction(SIGABRT, &action, NULL);
}
