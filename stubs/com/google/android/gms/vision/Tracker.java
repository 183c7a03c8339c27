// Stand-in for play-services-vision's Tracker (com.google.android.gms:play-services-vision, not
// served by any registry here): the callbacks for one tracked item, all no-ops by default.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
