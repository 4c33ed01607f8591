/* libffmpeg.so: only pulls in the system's FFmpeg libraries, so that System.loadLibrary("ffmpeg") finds them. */
