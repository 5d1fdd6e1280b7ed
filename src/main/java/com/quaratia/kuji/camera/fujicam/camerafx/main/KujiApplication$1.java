/*
 * Holds only the KujiApplication passed to its constructor.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

class KujiApplication$1 {
    final KujiApplication application;

    KujiApplication$1(KujiApplication application) {
        this.application = application;
    }
}
