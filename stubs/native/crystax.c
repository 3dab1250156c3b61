/*
 * Stand-in for libcrystax.so, the CrystaX NDK's C runtime that the engine was built against.
 * Linux's own libc serves here, so this library is empty; it only lets System.loadLibrary succeed.
 */
