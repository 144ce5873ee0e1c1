/*
 * Callback tied to one AudioItem; a successful metadata result goes to the outer activity's
 * showTrackInfo together with that item.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320260$16 implements CallbackHolder.Callback {
  final /* synthetic */ Audio320260 this$0;
  final /* synthetic */ AudioItem item;

  Audio320260$16(Audio320260 paramAudio320260, AudioItem paramAudioItem) {
    this.this$0 = paramAudio320260;
    this.item = paramAudioItem;
  }

  @Override
  public final void onSuccess(TrackMetadata paramTrackResult) {
    this.this$0.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -1 and -3 fall through past the switch and store the message in lastBadHtml;
    // every other code returns.
    switch (paramInt) {
      default:
        return;
      case -1:
      case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
