/*
 * Holds the results of parsing a response: several parallel string lists, a list of maps, one
 * string, a map and a raw JSONArray. Each value is exposed through plain getter and setter pairs
 * that do no validation. The static backErrorString pulls an error message out of a parsed map.
 */
package com.android.dream.ibooloo.dataparser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Carrier for parsed response data.
 */
public class JsonBean {
	ArrayList<String>listbid;
	ArrayList<String>listbname;
	ArrayList<String>listcid;
	ArrayList<String>listcname;
	ArrayList<String>listUrl;
	ArrayList<String>listPicUrl;

	public ArrayList<String> getListPicUrl() {
		// Logs the current value to standard output on every read; the setter below does the same
		// on every write.
		System.out.println("JsonBean,getListPicUrl（）为空？"+listPicUrl);
		return listPicUrl;
	}

	public void setListPicUrl(ArrayList<String> listPicUrl) {
		System.out.println("JsonBean,setListPicUrl（）是？"+listPicUrl);
		this.listPicUrl = listPicUrl;
	}

	List<HashMap<String, String>> list;

	String strValue;
	HashMap<String, String> hashMap;
	JSONArray jsonArray;

	public List<HashMap<String, String>> getList() {
		return list;
	}

	public void setList(List<HashMap<String, String>> list) {
		this.list = list;
	}
	public String getStrValue() {
		return strValue;
	}
	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}
	public HashMap<String, String> getHashMap() {
		return hashMap;
	}
	public void setHashMap(HashMap<String, String> hashMap) {
		this.hashMap = hashMap;
	}
	public JSONArray getJsonArray() {
		return jsonArray;
	}
	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}


	/**
	 * Stores the given map and array references as they are, without copying them.
	 */
	public JsonBean(HashMap<String, String> hashMap, JSONArray jsonArray) {
		this.hashMap = hashMap;
		this.jsonArray = jsonArray;
	}


	public JsonBean(HashMap<String, String> hashMap) {
		this.hashMap = hashMap;
	}

	public JsonBean() {
	}
	ArrayList<String>listName;

	public ArrayList<String> getListName() {
		return listName;
	}

	public void setListName(ArrayList<String> listName) {
		this.listName = listName;
	}

	public ArrayList<String> getListUrl() {
		return listUrl;
	}

	public void setListUrl(ArrayList<String> listUrl) {
		this.listUrl = listUrl;
	}

	//Book页第一入口的成员
	public ArrayList<String> listbname() {
		return listbname;
	}
	public void setlistbname(ArrayList<String> listbname) {
		this.listbname = listbname;
	}
	public ArrayList<String> listbid() {
		return listbid;
	}
	public void setlistbid(ArrayList<String> listbid) {
		this.listbid = listbid;
	}
	public ArrayList<String> listcname() {
		return listcname;
	}
	public void setlistcname(ArrayList<String> listcname) {
		this.listcname = listcname;
	}
	public ArrayList<String> listcid() {
		return listcid;
	}
	public void setlistcid(ArrayList<String> listcid) {
		this.listcid = listcid;
	}


	// 先取 "myerror"，再取 "error"；"error" 为空串时返回 null
	public static String backErrorString(HashMap<String,String>hashMap){
		String errormessage=null;
		try{
			// With a null map this get throws; the exception is caught and printed, and the second
			// lookup below then falls through to the fallback message.
			errormessage=hashMap.get("myerror");
			if(errormessage!=null)
				return errormessage;
		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			errormessage=hashMap.get("error");
			// A missing "error" key leaves errormessage null, so equals throws and the catch
			// returns the fixed fallback text; for example {"error":""} gives null, {"error":"x"}
			// gives "x", and {} gives the fallback.
			errormessage = !errormessage.equals("") ? errormessage : null;
		}catch(Exception e){
			e.printStackTrace();
			errormessage ="接受数据异常!没有Error项数据";
		}
		return errormessage;
	}

}
