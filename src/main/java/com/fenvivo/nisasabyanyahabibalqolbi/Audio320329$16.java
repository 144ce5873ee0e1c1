/*
 * Callback for one audio item: on success it hands the item and its metadata to the owning screen,
 * and on error it may keep the message.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

final class Audio320329$16
  implements CallbackHolder.Callback
{
  final Audio320329 this$0;
  final AudioItem item;
  
  Audio320329$16(Audio320329 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code leaves lastBadHtml unchanged.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onSuccess(TrackMetadata metadata)
  {
    this$0.showTrackInfo(item, metadata);
  }
}
