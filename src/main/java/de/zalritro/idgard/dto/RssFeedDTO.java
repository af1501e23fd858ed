/*
 * Holds a news feed as a list of posts, each with a title, excerpt, content, thumbnail and date
 * kept as raw strings; the date is not parsed here.
 */
package de.zalritro.idgard.dto;

import java.io.Serializable;
import java.util.List;

public class RssFeedDTO {

    private List<PostsBean> posts;

    public List<PostsBean> getPosts() {
        return posts;
    }

    /**
     * Serializable while the outer class is not, so a single post can travel in an Intent extra
     * but the whole feed cannot.
     */
    public static class PostsBean implements Serializable {

        private String title_plain;
        private String excerpt;
        private String content;
        private String thumbnail;
        private String date;

        public String getTitle_plain() {
            return title_plain;
        }

        public String getExcerpt() {
            return excerpt;
        }

        public String getContent() {
            return content;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getDate() {
            return date;
        }
    }
}
