package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio268465$16 implements CallbackHolder.Callback {
  final Audio268465 this$0;
  final AudioItem val$item;

  Audio268465$16(Audio268465 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Only codes -3 and -1 keep the stream's URL in lastBadHtml. Every other code is ignored.
   */
  @Override
  public final void onError(String html, int code) {
    switch (code) {
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
      return;
    default:
      return;
    }
  }
  
  @Override
  public final void onSuccess(TrackMetadata result) {
    this.this$0.showTrackInfo(this.val$item, result);
  }
}
