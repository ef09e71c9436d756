/*
 * Stand-in for ML Kit's Face: one found face. SceneDetector only counts them.
 */
package com.google.mlkit.vision.face

/**
 * Carries no data, unlike ML Kit's Face, which gives a bounding box and angles.
 */
class Face internal constructor()
