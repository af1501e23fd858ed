/*
 * Orders box summaries for display: each box is classed as unread or read from the unread item
 * counts AppUtils reports for it, each class is sorted by one criterion, and the unread class is
 * placed before the read class. The preference-driven entry reads the stored sort key and
 * delegates to the explicit entry. That entry partitions the caller's list and then refills it in
 * place, so callers keep their own list reference. The private dispatcher picks the criterion, and
 * small comparator helpers sort by name, creation time or owner using stable Collections.sort, so
 * ties keep their prior order.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.BoxSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortHelper {

    // sort the boxes by the stored sort preference (by name if none is set), unread boxes before all other boxes
    public static void sortBoxes(Context context, List<BoxSummary> boxList, boolean chat) {
        //get shared preferences
        SharedPreferences sharedPreferences = AppPref.getDefaultSP(context);
        //get value of sort prefs
        String sort = sharedPreferences.getString(context.getString(R.string.key_box_sort),null);
        if(sort != null){
            sortBoxes(chat,boxList,BoxSortCategoryTypes.getValue(sort),false);
        }else {
            sortBoxes(chat,boxList,BoxSortCategoryTypes.SORT_NAME,false);

        }


    }


    /**
     * @param type sort criteria . Type can be one of {BoxSortCategoryTypes}}
     * @param reverseOrder boolean used to reverse the order
     * @param isChat : indicate wether this Box list is for Chat
     */
    public static void sortBoxes(boolean isChat,List<BoxSummary> boxList, BoxSortCategoryTypes type, boolean reverseOrder) {

        ArrayList<BoxSummary> unReadBoxes = new ArrayList<>();
        ArrayList<BoxSummary> readBoxes = new ArrayList<>();

        // Chat lists count only unread chat items; other lists treat a box as unread when it has
        // unread file items or unread note items, either one being enough.
        if (isChat) {
            for (BoxSummary boxSummary : boxList) {
                if (AppUtils.getUnreadBoxItemsCount("chat", boxSummary.getId())
                        > 0) {
                    unReadBoxes.add(boxSummary);
                } else {
                    readBoxes.add(boxSummary);
                }
            } // unread boxes of Chat
        } else {
            for (BoxSummary boxSummary : boxList) {
                if (AppUtils.getUnreadBoxItemsCount("file", boxSummary.getId()) > 0 ||
                        AppUtils.getUnreadBoxItemsCount("note", boxSummary.getId()) > 0) {
                    unReadBoxes.add(boxSummary);
                } else {
                    readBoxes.add(boxSummary);
                }
            } // unread boxes of types File and note
        }
        // The list is cleared only after both partitions are built, because the loops above
        // iterate it; the combined result then replaces its contents in place.
        boxList.clear();

        //unread boxes come before read boxes
        boxList.addAll(sortBoxes(unReadBoxes, readBoxes, type, reverseOrder));
    }

    private static ArrayList<BoxSummary> sortBoxes(List<BoxSummary> unReadBoxes, ArrayList<BoxSummary> readBoxes, BoxSortCategoryTypes type,
                                                   boolean reverseOrder) {
        ArrayList<BoxSummary> boxList = new ArrayList<>();

        // A type matched by none of these four branches, including null, leaves the result empty,
        // so the caller's list ends up empty.
        if (type == BoxSortCategoryTypes.SORT_BOX_TYPE) {
            ArrayList<BoxSummary> unreadBoxList = sortBoxType(unReadBoxes, reverseOrder);
            ArrayList<BoxSummary> readBoxList = sortBoxType(readBoxes, reverseOrder);
            boxList.addAll(unreadBoxList);
            boxList.addAll(readBoxList);
        } else if (type == BoxSortCategoryTypes.SORT_CREATE_DATE) {
            // sortDates sorts the partition lists in place; they are local to the public
            // sortBoxes, so the caller's list changes only when it is refilled.
            sortDates(unReadBoxes, reverseOrder);
            sortDates(readBoxes, reverseOrder);
            boxList.addAll(unReadBoxes);
            boxList.addAll(readBoxes);
        } else if (type == BoxSortCategoryTypes.SORT_OWNER) {
            // Example: owners "anna", "Bob" and none sort as none, anna, Bob, because sortOwners
            // turns a missing owner into "" and compares ignoring case; the split below then moves
            // the ownerless box last, giving anna, Bob, none.
            sortOwners(unReadBoxes);
            ArrayList<BoxSummary> boxListWithoutOwner = new ArrayList<>();
            ArrayList<BoxSummary> boxListWithOwner = new ArrayList<>();
            for (BoxSummary boxSummary : unReadBoxes) {
                if (TextUtils.isEmpty(boxSummary.getOwnerName())) {
                    boxListWithoutOwner.add(boxSummary);
                } else {
                    boxListWithOwner.add(boxSummary);
                }
            }
            boxListWithOwner.addAll(boxListWithoutOwner);
            sortOwners(readBoxes);
            ArrayList<BoxSummary> readBoxListWithoutOwner = new ArrayList<>();
            ArrayList<BoxSummary> readBoxListWithOwner = new ArrayList<>();
            for (BoxSummary boxSummary : readBoxes) {
                if (TextUtils.isEmpty(boxSummary.getOwnerName())) {
                    readBoxListWithoutOwner.add(boxSummary);
                } else {
                    readBoxListWithOwner.add(boxSummary);
                }
            }
            //boxes without owner go after boxes with owner
            readBoxListWithOwner.addAll(readBoxListWithoutOwner);
            // Reversing happens after the ownerless boxes are appended, so in reverse order they
            // come first, followed by owners from Z to A ignoring case.
            if (reverseOrder) {
                Collections.reverse(boxListWithOwner);
                Collections.reverse(readBoxListWithOwner);
            }
            boxList.addAll(boxListWithOwner);
            boxList.addAll(readBoxListWithOwner);
        } else if (type == BoxSortCategoryTypes.SORT_NAME) {
            //copy alphabetical list
            List<BoxSummary> unreadBoxList = new ArrayList<>();
            List<BoxSummary> readBoxList = new ArrayList<>();
            unreadBoxList.addAll(unReadBoxes);
            readBoxList.addAll(readBoxes);
            sort(unreadBoxList, reverseOrder);
            sort(readBoxList, reverseOrder);
            boxList.addAll(unreadBoxList);
            boxList.addAll(readBoxList);
        }
        return boxList;

    }


    /**
     * Splits boxes by contingent, zero versus any other value, and sorts each group by name
     * ascending whatever reverseOrder is. Normally boxes with a nonzero contingent come first;
     * reverseOrder only swaps the two groups, and names within each group stay A to Z.
     */
    private static ArrayList<BoxSummary> sortBoxType(List<BoxSummary> boxList, boolean reverseOrder) {
        ArrayList<BoxSummary> boxListWithoutContingent = new ArrayList<>();
        ArrayList<BoxSummary> boxListWithContingent = new ArrayList<>();
        for (int i = 0; i < boxList.size(); i++) {
            if (boxList.get(i).getContingent() == 0) {
                boxListWithoutContingent.add(boxList.get(i));
            } else {
                boxListWithContingent.add(boxList.get(i));
            }
        }

        sort(boxListWithoutContingent, false);
        sort(boxListWithContingent, false);
        if (reverseOrder) {
            boxListWithoutContingent.addAll(boxListWithContingent);
            return boxListWithoutContingent;
        } else {
            boxListWithContingent.addAll(boxListWithoutContingent);
            return boxListWithContingent;
        }
    }


    /**
     * Newest first: comparing cal2 to cal1 puts later creation times ahead; reverseOrder puts the
     * oldest first. Equal times fall back to case-sensitive name order.
     */
    private static void sortDates(List<BoxSummary> boxList, final boolean reverseOrder) {
        Collections.sort(boxList, new Comparator<BoxSummary>() {
            @Override
            public int compare(BoxSummary o1, BoxSummary o2) {
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(o1.getCreated());

                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(o2.getCreated());
                // Calendar.compareTo compares the instants in milliseconds, so this orders by
                // getCreated values; for example, created values 2000 and 1000 sort as 2000 then
                // 1000 unless reverseOrder is set.
                int c = reverseOrder ? cal1.compareTo(cal2) : cal2.compareTo(cal1);
                if (c != 0) return c;
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Owner names compare ignoring case, a missing one as empty, and ties fall back to
     * case-sensitive box names.
     */
    private static void sortOwners(List<BoxSummary> boxList) {
        Collections.sort(boxList, new Comparator<BoxSummary>() {
            @Override
            public int compare(BoxSummary o1, BoxSummary o2) {
                // A null owner name is overwritten with "" on the box itself, so after sorting,
                // boxes that took part in a comparison carry an empty owner instead of null.
                if (o1.getOwnerName() == null) {
                    o1.setOwnerName("");
                }
                if (o2.getOwnerName() == null) {
                    o2.setOwnerName("");
                }
                int c = o1.getOwnerName().compareToIgnoreCase(o2.getOwnerName());
                if (c != 0) return c;
                return o1.getName().compareTo(o2.getName());
            }
        });
    }
    /**
     * Orders by box name ignoring case, with reverseOrder flipping the comparison; names equal
     * ignoring case keep their previous relative order because Collections.sort is stable.
     */
    private static void sort(List<BoxSummary> boxList, final boolean reverseOrder) {
        Collections.sort(boxList, new Comparator<BoxSummary>() {
            @Override
            public int compare(BoxSummary o1, BoxSummary o2) {
                if (reverseOrder) {
                    return o2.getName().compareToIgnoreCase(o1.getName());
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        });
    }
}
