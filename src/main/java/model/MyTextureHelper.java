/*
 * Subclass of MyTexture whose export method only prints 'EXPORT'.
 */
package model;

public class MyTextureHelper extends MyTexture {
	void exportImage(String fileName){
		System.out.println("EXPORT");
	}
}
