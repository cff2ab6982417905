/*
 * Stand-in for the game's native library libMyGame.so, which can't be had here: it says that it
 * was loaded and nothing more. The Maven build compiles it with gcc into the sample folder that
 * stubs/server/ResourceServer.java serves, target/sample/update/, beside the update manifest.
 */
#include <stdio.h>

__attribute__((constructor)) static void loaded(void) {
    printf("libMyGame.so: game library loaded\n");
    fflush(stdout);
}
