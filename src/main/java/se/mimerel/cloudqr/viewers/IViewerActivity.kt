package se.mimerel.cloudqr.viewers

/**
 * Marker interface for viewer activities.
 */
interface IViewerActivity
