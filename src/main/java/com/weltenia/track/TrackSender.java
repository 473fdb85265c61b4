/*
 * Contract for objects that send a batch of TrackerInfo records.
 */
package com.weltenia.track;

import java.util.Collection;

interface TrackSender
{

    void sendTrack(Collection<TrackerInfo> collection);
}
