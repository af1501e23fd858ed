/*
 * Declares one callback that receives the RssFeedDTO post entry that was tapped.
 */
package de.zalritro.idgard.listeners;

import de.zalritro.idgard.dto.RssFeedDTO;

public interface OnRSSFeedTapped {
    void onClickRssFeed(RssFeedDTO.PostsBean rssFeed);
}
