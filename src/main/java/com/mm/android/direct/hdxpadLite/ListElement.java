/*
 * Mutable node for one row of the favourites tree: its record id and name, its place in the tree
 * (level, parent id, group id, whether it has a parent or children) and UI state the fragment
 * changes on clicks (expanded, show, isOnline). The constructor sets every field except
 * previewNum, isShow and filePath, and the accessors only read or write fields.
 */
package com.mm.android.direct.hdxpadLite;

public class ListElement {
	private int id;
	private int num;
	private String name;
	private boolean mhasParent;
	public int previewNum;
	private boolean mhasChild;
	/**
	 * Id of the owning header; the fragment stores SIMPLEID here for simple favourites and -3
	 * otherwise.
	 */
	private int parent;
	private String parentName;
	/**
	 * Depth in the tree; the fragment indents by it and collapses a header by removing following
	 * rows of greater level.
	 */
	private int level;
	private boolean isShow;
	/**
	 * The fragment sets 1 on the selected header to get a delete listener attached to its icon,
	 * and 0 otherwise.
	 */
	private int isOnline;
	private int isFavorite;
	private int groupId;
	private boolean expanded;
	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public int getLevel() {
		return level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public int getId() {
		return id;
	}

	public int getNum() {
		return num;
	}

	public String getName() {
		return name;
	}

	public int getParent() {
		return parent;
	}

	public String getParentName() {
		return parentName;
	}

	public int getIsFavorite() {
		return isFavorite;
	}

	public int getGroupId() {
		return groupId;
	}

	public boolean isShow() {
		return isShow;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public ListElement(int id, int num, String name, boolean mhasParent, boolean mhasChild, int parent, String pName, int level, boolean expanded, int isOnline, int isFavorite,
			int groupId) {
		super();
		this.id = id;
		this.num = num;
		this.name = name;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.parentName = pName;
		this.level = level;
		this.expanded = expanded;
		this.isOnline = isOnline;
		this.isFavorite = isFavorite;
		this.groupId = groupId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMhasParent(boolean mhasParent) {
		this.mhasParent = mhasParent;
	}

	public void setMhasChild(boolean mhasChild) {
		this.mhasChild = mhasChild;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

}
