/*
 * Backs an ExpandableListView of annotations grouped by page: each GroupAnnotListItem is one page
 * header and its items are the child rows. The add and remove methods post their changes to the
 * activity's UI thread and then call notifyDataSetChanged, so the list changes on the thread that
 * draws it; the synchronized keyword covers only the posting. addItem inserts a new group before
 * the first group with an equal or higher page number, every group is forced open when its header
 * is drawn, and isLastPos decides whether the very last row shows a scanning indicator.
 */
package com.seldetor.ui.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldetor.activity.viewfile.subview.CustomImageView;
import com.seldetor.model.AnnotListItem;
import com.seldetor.model.BaseAnnotation;
import com.seldetor.model.BaseAnnotation.Type;
import com.seldetor.model.GroupAnnotListItem;
import com.mbr.camellia.R;

import java.util.ArrayList;
import java.util.List;

public class AnnotsListViewAdapter extends BaseExpandableListAdapter {

    /*
     * Expand load page
     */
    private boolean isLastPos;
    /**
     * The caller's list, kept without copying and changed in place; getListGroupAnnot hands out
     * this same list.
     */
    private final List<GroupAnnotListItem> listAnnotsItem;
    private final Activity context;

    public AnnotsListViewAdapter(Activity context, List<GroupAnnotListItem> listOutline) {
        this.context = context;
        this.listAnnotsItem = listOutline;
        isLastPos = false;
    }

    public boolean isLastPos() {
        return isLastPos;
    }

    /**
     * When true, the scanning indicator on the last child row is hidden; nothing is redrawn here,
     * so the change shows on the next bind.
     */
    public void setLastPos(boolean isLastPos) {
        this.isLastPos = isLastPos;
    }

    /**
     * Appends at the end, with no check of page order or of an existing group for the same page.
     */
    public synchronized void addItemGroup(final GroupAnnotListItem group) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                listAnnotsItem.add(group);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * If a group with the same pageNo exists, the annotation joins it unless already present;
     * otherwise groupAnnot gets a fresh one-item list and is inserted in page order.
     */
    public synchronized void addItem(final AnnotListItem annot, final GroupAnnotListItem groupAnnot) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stays true only when no existing group has the annotation's page.
                boolean isCheck = true;

                for (GroupAnnotListItem group : listAnnotsItem) {
                    if (group.pageNo == groupAnnot.pageNo) {
                        List<AnnotListItem> listAnnot = group.items;
                        if (!listAnnot.contains(annot)) {
                            listAnnot.add(annot);
                            //need update annot instead of have 2 same annot
                            int index = listAnnotsItem.indexOf(group);
                            listAnnotsItem.get(index).setItems(listAnnot);
                        }
                        isCheck = false;
                    }
                }

                if (isCheck) {
                    List<AnnotListItem> listAnnot = new ArrayList<AnnotListItem>();
                    listAnnot.add(annot);
                    groupAnnot.setItems(listAnnot);

                    // Insertion index is the first group whose pageNo is at least the new one,
                    // else the end. Example: pages [0, 2, 5] and new page 3 give tmpPage 2, so the
                    // list becomes [0, 2, 3, 5]; an empty list gives 0.
                    int tmpPage = 0;
                    for (int i = 0; i < listAnnotsItem.size(); i++) {
                        if (listAnnotsItem.get(i).pageNo >= groupAnnot.pageNo) {
                            tmpPage = i;
                            break;
                        }
                        tmpPage = i + 1;
                    }

                    listAnnotsItem.add(tmpPage, groupAnnot);
                }

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes the annotation from its page's group, matching saved annotations by generation and
     * object number and new ones by id; a group left empty is removed as well.
     */
    public synchronized void removeItem(final BaseAnnotation annot, final GroupAnnotListItem groupAnnot) {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                for (int i = 0; i < listAnnotsItem.size(); i++) {
                    if (listAnnotsItem.get(i).pageNo == groupAnnot.pageNo) {
                        List<AnnotListItem> listAnnot = listAnnotsItem.get(i).items;
                        for (int j = 0; j < listAnnot.size(); j++) {
                            if (!annot.isNew() && (listAnnot.get(j).genAnnot == annot.getGen()) && (listAnnot.get(j).numAnnot == annot.getNum())) {
                                listAnnot.remove(listAnnot.get(j));
                                if (listAnnot.size() == 0) {
                                    listAnnotsItem.remove(listAnnotsItem.get(i));
                                }

                            } else if (annot.isNew() && (listAnnot.get(j).idAnnot == annot.getId())) {
                                listAnnot.remove(listAnnot.get(j));
                                if (listAnnot.size() == 0) {
                                    listAnnotsItem.remove(listAnnotsItem.get(i));
                                }
                            }
                        }
                    }
                }

                notifyDataSetChanged();
            }
        });
    }

    public List<GroupAnnotListItem> getListGroupAnnot() {
        return listAnnotsItem;
    }

    /**
     * Clears the list without calling notifyDataSetChanged.
     */
    public void clearListGroupAnnot() {
        listAnnotsItem.clear();
    }
    
    /**
     * Annotation for each child view 
     * @param groupPosition Position in groupItemList
     * @param childPosition Position in childItemList
     * @return annotation located at groupPosition and childPosition
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        AnnotListItem annot;

        try {
            // Out-of-range positions are caught here and yield null instead of an exception.
            annot = listAnnotsItem.get(groupPosition).getItems().get(childPosition);
        } catch (Exception e) {
            annot = null;
            e.printStackTrace();
        }

        return annot;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is consistent with hasStableIds returning false.
        return childPosition;
    }

    /**
     * View of child view, this one will show in expandable listview
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        final ChildViewHolder childViewHolder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflated without a parent, so layout params on the XML root are not applied.
            convertView = context.getLayoutInflater().inflate(R.layout.annots_item_toolbar, null);
            // childViewHolder instance.

            childViewHolder = new ChildViewHolder();
            childViewHolder.typeAnnot = (TextView) convertView.findViewById(R.id.typeAnnot);
            childViewHolder.commentAnnot = (TextView) convertView.findViewById(R.id.commentAnnot);
            childViewHolder.typeImage = (CustomImageView) convertView.findViewById(R.id.imageType);
            childViewHolder.blank = (TextView) convertView.findViewById(R.id.lg);
            childViewHolder.describleComment = (LinearLayout) convertView.findViewById(R.id.describleComment);
            childViewHolder.imageAuthor = (CustomImageView) convertView.findViewById(R.id.imageAuthor);
            childViewHolder.scanningAnnot = (LinearLayout) convertView.findViewById(R.id.scanningAnnotItem);

            // Associate the holder with the View for later lookup.
            convertView.setTag(childViewHolder);
        } else {
            // View was defined in XML, we can get back the holder.
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // Employ the holder to avoid going through findViewById() again.
        if (groupPosition >= 0 && groupPosition < listAnnotsItem.size()) {
            Object obj = getChild(groupPosition, childPosition);
            if (obj != null && obj instanceof AnnotListItem) {
                // loading icon on the last item while more annotations are scanned
                if (isLastChild && !isLastPos && groupPosition == listAnnotsItem.size() - 1) {
                    childViewHolder.scanningAnnot.setVisibility(View.VISIBLE);
                } else {
                    childViewHolder.scanningAnnot.setVisibility(View.GONE);
                }
                AnnotListItem child = (AnnotListItem) getChild(groupPosition, childPosition);
                if(child.mTypeAnnot != null) {
                    // Each annotation type maps to its toolbar icon; a type not listed keeps
                    // whatever image the reused row showed before.
                    if (child.mTypeAnnot.equals(Type.Line)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.line_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Square)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.square_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Circle)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.oval_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Ink)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.ink_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.FreeText)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.text_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Text)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.note_toolbar);
                        
                    } else if (child.getTypeAnnot().equals(Type.Sound)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.annot_sound_icon);
    
                    } else if (child.mTypeAnnot.equals(Type.Polygon)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.polygon_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.PolyLine)) {
    
                        childViewHolder.typeImage.setImageResource(R.drawable.poliline_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Highlight)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.highlight_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Underline)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.underline_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Squiggly)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.squiggly_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.StrikeOut)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.strikethrough_toolbar);
    
                    } else if (child.mTypeAnnot.equals(Type.Stamp)) {
                        childViewHolder.typeImage.setImageResource(R.drawable.stamp_toolbar);
                    }
    
                    // The type label is the enum constant's toString.
                    childViewHolder.typeAnnot.setText(child.mTypeAnnot.toString());
    
                    // Author and comment show only when either is present and there is no markup
                    // text; markup text alone shows without the author image and spacer; otherwise
                    // the comment area is hidden.
                    if ((!TextUtils.isEmpty(child.mAuthorAnnot) || !TextUtils.isEmpty(child.mComment)) && TextUtils.isEmpty(child.mTextMarkup)) {
                        childViewHolder.describleComment.setVisibility(View.VISIBLE);
                        childViewHolder.commentAnnot.setVisibility(View.VISIBLE);
                        childViewHolder.imageAuthor.setVisibility(View.VISIBLE);
                        childViewHolder.blank.setVisibility(View.VISIBLE);
                        childViewHolder.commentAnnot.setText(child.mAuthorAnnot + ": " + child.mComment);
    
                    } else if (!TextUtils.isEmpty(child.mTextMarkup)) {
                        childViewHolder.describleComment.setVisibility(View.VISIBLE);
                        childViewHolder.imageAuthor.setVisibility(View.GONE);
                        childViewHolder.commentAnnot.setVisibility(View.VISIBLE);
                        childViewHolder.blank.setVisibility(View.GONE);
                        childViewHolder.commentAnnot.setText(child.mTextMarkup);
    
                    } else {
                        childViewHolder.describleComment.setVisibility(View.GONE);
                        childViewHolder.blank.setVisibility(View.GONE);
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws for an out-of-range groupPosition, unlike getChild.
        return listAnnotsItem.get(groupPosition).items.size();
    }

    /**
     * Annotation for each group view
     * @param groupPosition Position
     * @return annotation located at groupPossition
     */
    @Override
    public Object getGroup(int groupPosition) {
        return listAnnotsItem.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listAnnotsItem.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * View of group view, this one will show in expandable listview
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        GroupViewHolder groupViewHolder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {

            convertView = context.getLayoutInflater().inflate(R.layout.annot_expandable_page, null);
            // childViewHolder instance.
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.groupView = (TextView) convertView.findViewById(R.id.tvGroup);

            // Associate the holder with the View for later lookup.
            convertView.setTag(groupViewHolder);
        } else {
            // View was defined in XML, we can get back the holder.
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // Employ the holder to avoid going through findViewById() again.
        if (groupPosition >= 0 && groupPosition < listAnnotsItem.size()) {
            GroupAnnotListItem group = (GroupAnnotListItem) getGroup(groupPosition);
            // pageNo is zero-based, so page 0 is shown as Page 1.
            groupViewHolder.groupView.setText("Page " + (group.pageNo + 1));
        }

        // Keep every group expanded
        ExpandableListView eLV = (ExpandableListView) parent;
        // The cast requires parent to be an ExpandableListView; expandGroup runs on each bind, so
        // a collapsed group reopens when its header is drawn again.
        eLV.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so child clicks reach the list's listener.
        return true;
    }

    /**
     * Holds the row's subviews in the view tag, so reused rows skip findViewById.
     */
    static class ChildViewHolder {
        protected TextView typeAnnot;
        protected TextView commentAnnot;
        protected CustomImageView typeImage;
        protected TextView blank;
        protected LinearLayout describleComment;
        protected CustomImageView imageAuthor;
        protected LinearLayout scanningAnnot;
    }

    static class GroupViewHolder {
        protected TextView groupView;
    }

}
