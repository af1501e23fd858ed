/*
 * Sort categories, each paired with a label that getValue maps back to its constant.
 */
package de.zalritro.idgard.dto;

public enum FileSortCategoryTypes {
	
	SORT_NAME("Name"), SORT_OWNER("Owner"), SORT_DATE("Date"), SORT_TYPE("Type");
	private String type;
	
	private FileSortCategoryTypes(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "date" or null yields SORT_NAME.
	 */
	public static FileSortCategoryTypes getValue(String type){
		for(FileSortCategoryTypes t: values()){
			if(t.getType().equals(type)){
				return t;
			}
		}
		return FileSortCategoryTypes.SORT_NAME;
	}

}
