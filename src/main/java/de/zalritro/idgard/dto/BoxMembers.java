/*
 * Pairs a list of BoxUser objects with one current user; setCurrentUser marks that user isMe
 * before storing it, so a null argument throws NullPointerException.
 */
package de.zalritro.idgard.dto;

import java.util.List;

public class BoxMembers {
    private List<BoxUser> users;
    private BoxUser currentUser;

    public List<BoxUser> getUsers() {
        return users;
    }

    public void setUsers(List<BoxUser> users) {
        this.users = users;
    }

    public BoxUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(BoxUser currentUser) {
        currentUser.setIsMe(true);
        this.currentUser = currentUser;
    }
}
