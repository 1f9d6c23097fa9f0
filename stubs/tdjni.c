/* Stand-in for TDLib's native library: empty, so that System.loadLibrary("tdjni") succeeds; the Java classes in stubs/org/drinkless/tdlib do the work. */
