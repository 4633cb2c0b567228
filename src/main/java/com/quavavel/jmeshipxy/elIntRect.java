/*
 * Holds an integer axis-aligned rectangle as min and max corners, with tests for containment and
 * overlap and a method that computes the overlap. The all-zero rectangle serves as the empty
 * result of intersection.
 */
package com.quavavel.jmeshipxy;

public class elIntRect {
 	
	public int xmin;
     public int ymin;
	public int xmax;
     public int ymax;	//coordinate of one point of rect
   
    public elIntRect() {
    	ymax=xmax=ymin=xmin=0;
    }
    
    /**
     * Corners are sorted per axis, so (5,2,1,8) gives x from 1 to 5 and y from 2 to 8.
     */
    public elIntRect(int xA,int yA,int xB,int yB) {
 	if(xA<xB) {
 		xmin=xA;
 		xmax=xB;
 	}
 	else {
 		xmin=xB;
 		xmax=xA;
 	}
 	
 	if(yA<yB) {
 		ymin=yA;
 		ymax=yB;
 	}
 	else {
 		ymin=yB;
 		ymax=yA;
 	}
    }
   
   /*
    * 描述：两点组成的矩阵是否有完全包含的相交矩阵,包括边界
    */
   public boolean containRect(elIntRect rect) {
    	// Edges are inclusive, so a rectangle contains itself.
    	if(rect.xmax<=xmax&&rect.xmin>=xmin&&
    			rect.ymax<=ymax&&rect.ymin>=ymin)
    		return true;
    	return false;
    }
   
   /*
    * 描述：两点组成的矩阵是否有相交矩阵
    */
   public  boolean IsIntersection(elIntRect rect) {
 	// Only strict gaps reject, so shared edges count as overlap: x 0..5 and 5..9 intersect.
 	if(rect.ymin>ymax)
    		return false;
 	
 	if(rect.ymax<ymin)
    		return false;
 	
 	if(rect.xmin>xmax)
    		return false;
 	
 	if(rect.xmax<xmin)
    		return false;
 	
    	return true;
   }
   
   /*
    * 描述：两点组成的矩阵是否有相交矩阵
    */
   public  boolean IsIntersection(short xmin,short ymin,short xmax,short ymax) {

 	// Parameters shadow the fields, so the fields are reached through this; the arguments are not
 	// sorted and must already be given as min and max.
 	if(ymin>this.ymax)
    		return false;
 	
 	if(ymax<this.ymin)
    		return false;
 	
 	if(xmin>this.xmax)
    		return false;
 	
 	if(xmax<this.xmin)
    		return false;
 	
    	return true;
   }
   
   /*
    * 描述：两点组成的矩阵是否有相交矩阵
    */
   public  boolean IsIntersection(int xmin,int ymin,int xmax,int ymax) {

 	if(ymin>this.ymax)
    		return false;
 	
 	if(ymax<this.ymin)
    		return false;
 	
 	if(xmin>this.xmax)
    		return false;
 	
 	if(xmax<this.xmin)
    		return false;
 	
    	return true;
   }
   
   /*
    * 描述：是否空矩阵
    */
   public boolean IsEmpty() {
 	// Only the zero rectangle at the origin is empty; (3,3,3,3) is not.
 	if(xmin==0&&
 			ymin==0&&
 			xmax==0&&
 			ymax==0)
    		return true;
    	return false; 	
   }

   public elIntRect intersection(elIntRect rect){
	   int nXmin,nXmax,nYmin,nYmax;
	   
	   nXmin = (xmin>=rect.xmin)? xmin : rect.xmin;
	   nXmax = (xmax<=rect.xmax)? xmax : rect.xmax;
       nYmin = (ymin>=rect.ymin)? ymin : rect.ymin;
       nYmax = (ymax<=rect.ymax)? ymax : rect.ymax;
     
       // Strict comparisons mean rectangles that only touch give the empty result, unlike
       // IsIntersection: (0,0,5,5) and (5,0,9,5) give nXmin = nXmax = 5.
       if((nXmin<nXmax)&&(nYmin<nYmax))
    	   return new elIntRect(nXmin,nYmin,nXmax,nYmax);
       else
    	   return new elIntRect(0,0,0,0);
   }
   
}
