/* Plain stand-in for Google Breakpad's crash handler (see breakpad.c). */
#ifndef BREAKPAD_STAND_IN_H
#define BREAKPAD_STAND_IN_H

void breakpad_install_handler(const char *dump_path);

#endif
