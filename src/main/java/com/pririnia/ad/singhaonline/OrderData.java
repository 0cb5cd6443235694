/*
 * Plain holder for one order entry, with all fields public and assigned directly from the
 * constructor's arguments. The packets vector is stored as the same reference that was passed in,
 * not as a copy.
 */
package com.pririnia.ad.singhaonline;

import java.util.Vector;

public class OrderData{
	
	public String name,imgUrl;
	public Vector<String[]> packets;
	public int ordernum,sizeindex;
	public boolean hasSize;
	
	public OrderData(String name,String imgUrl,Vector<String[]> packets,int ordernum,int sizeindex,boolean hasSize){
		
		this.name = name;
		this.imgUrl = imgUrl;
		this.packets = packets;
		this.ordernum = ordernum;
		this.sizeindex = sizeindex;
		this.hasSize = hasSize;
		
	}

}
