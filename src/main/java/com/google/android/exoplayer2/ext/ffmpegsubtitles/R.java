package com.google.android.exoplayer2.ext.ffmpegsubtitles;

public final class R {
  private R() {}
}
