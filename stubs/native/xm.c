/* Stand-in for the native library "xm" that MiddleApplication loads; nothing calls into it. */
