/*
 * Shared holder, reached through getSaveSortContent, for category-navigation state: names, a URL,
 * detail maps, maps of lists for levels two to four, and a list of single-entry maps. The instance
 * is created on first access, and each field keeps its value until it is set again, so whatever
 * one caller stores stays visible to the next. setNameValueStr grows the list one name and value
 * pair at a time.
 */
package com.android.dream.ibooloo.dataparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SaveSortContent {
	private static SaveSortContent saveSortContent;

	public static SaveSortContent getSaveSortContent(){
		// Creates the instance on the first call; every later call returns that same object.
		if(saveSortContent==null)
			saveSortContent = new SaveSortContent();
		return saveSortContent;
	}
	String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * hashMapDetail,包含二级女频，男频，二级类别，分类id
	 ********************
	 * hashMapDetailTitle,包含二级女频，男频，二级类别，作品id
	 */
	HashMap<String, String> hashMapDetail;
	public HashMap<String, String> getHashMapDetail() {
		return hashMapDetail;
	}
	public void setHashMapDetail(HashMap<String, String> hashMapDetail) {
		this.hashMapDetail = hashMapDetail;
	}

	HashMap<String, String> hashMapDetailTitle;
	public HashMap<String, String> getHashMapDetailTitle() {
		return hashMapDetailTitle;
	}
	public void setHashMapDetailTitle(HashMap<String, String> hashMapDetailTitle) {
		this.hashMapDetailTitle = hashMapDetailTitle;
	}

	/**
	 * hashMapLevelTwo 保存和传递二级的运算逻辑信息
	 */
	//包含二级女频，男频，二级标题，对应的三级列表（第一，二，次入口的集合）,以及第一父级的上一级
	HashMap<String, List> hashMapLevelTwo;
	//包含三级女频，男频，二级右边类别，以及对应的三级列表（第一，二，次入口的集合）
	HashMap<String, List> hashMapLevelThree;
	//包含四级女频，男频，三级右边类别，以及对应的四级列表（第一，二，次入口的集合）
	HashMap<String, List> hashMapLevelFour;

	public HashMap<String, List> getHashMapLevelTwo() {
		return hashMapLevelTwo;
	}

	public void setHashMapLevelTwo(HashMap<String, List> hashMapLevelTwo) {
		this.hashMapLevelTwo = hashMapLevelTwo;
	}

	public HashMap<String, List> getHashMapLevelThree() {
		return hashMapLevelThree;
	}

	public void setHashMapLevelThree(HashMap<String, List> hashMapLevelThree) {
		this.hashMapLevelThree = hashMapLevelThree;
	}

	public HashMap<String, List> getHashMapLevelFour() {
		return hashMapLevelFour;
	}

	public void setHashMapLevelFour(HashMap<String, List> hashMapLevelFour) {
		this.hashMapLevelFour = hashMapLevelFour;
	}

	//包含二级女频，男频，二级类别，分类id的list    hashMapDetail
	List<HashMap<String, String>> list;
	/**
	 * Defaults to false until setHaveNextList is called.
	 */
	boolean isHaveNextList;
	public boolean isHaveNextList() {
		return isHaveNextList;
	}
	public void setHaveNextList(boolean isHaveNextList) {
		this.isHaveNextList = isHaveNextList;
	}
	public List getList() {
		return list;
	}

	public void setList(List<HashMap<String, String>> list) {
		this.list = list;
	}

	String nextName;
	public String getNextName() {
		return nextName;
	}
	public void setNextName(String nextName) {
		this.nextName = nextName;
	}

	String lastName;

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * 把一对名称和值放入 list 的 id 位置（还没有 list 时先新建）
	 * @param id 在列表中的位置
	 * @param name 名称
	 * @param value 值
	 */
	public void setNameValueStr(int id, String name,String value){
		// The list is created on the first call, so a caller that never adds to it gets null from
		// getList.
		if(list==null)
			list = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> hashMapSupSort = new HashMap<String, String>();
		hashMapSupSort.put(name, value);
		// add(index, element) inserts rather than replaces, shifting later entries. With two
		// entries, id 0 puts {name=value} first and moves the others to 1 and 2; any id below 0 or
		// above the current size throws IndexOutOfBoundsException.
		list.add(id, hashMapSupSort);
	}

}
