/*
 * Caches one uniform of a ShaderProgram as either an int or a float array and sends it with the GL
 * call picked by kind and length. Setters upload at once only while the owner program is current;
 * otherwise upload must be called later.
 */
package dev.brimevo.compat;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL20;

//OPENGL ONLY
public class GlUniform{
	final ShaderProgram owner;
	/**
	 * The lookup returns -1 for a name the program lacks, and every upload is then skipped.
	 */
	final int location;
	final String type;
	private float[] floats;
	private Integer integer;
	GlUniform(ShaderProgram owner,String name,String type){
		this.owner=owner;
		this.location=GL20.glGetUniformLocation(owner.getGlRef(),name);
		this.type=type;
	}
	void copyTo(GlUniform target){
		if(integer!=null)target.set(integer);
		else if(floats!=null)target.set(floats);
	}
	/**
	 * Clones the array so the caller may reuse it, and clears the int so upload takes the float
	 * path.
	 */
	public void set(float... values){
		floats=values.clone();
		integer=null;
		uploadIfBound();
	}
	/**
	 * Reuses a three-element array and uploads without checking which program is bound.
	 */
	public void setBound(float x,float y,float z){
		if(floats==null||floats.length!=3)floats=new float[3];
		floats[0]=x;
		floats[1]=y;
		floats[2]=z;
		integer=null;
		upload();
	}
	public void set(int value){
		integer=value;
		floats=null;
		uploadIfBound();
	}
	public void set(Matrix4f m){set(m.get(new float[16]));}
	public void set(Matrix3f m){set(m.get(new float[9]));}
	public void set(Vector3f v){set(v.x,v.y,v.z);}
	public void set(Vector4f v){set(v.x,v.y,v.z,v.w);}
	private void uploadIfBound(){
		if(location>=0&&GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM)==owner.getGlRef())upload();
	}
	public void upload(){
		if(location<0)return;
		if(integer!=null)GL20.glUniform1i(location,integer);
		else if(floats==null)return;
		else switch(floats.length){
		case 1->GL20.glUniform1f(location,floats[0]);
		case 2->GL20.glUniform2fv(location,floats);
		case 3->GL20.glUniform3fv(location,floats);
		case 4->GL20.glUniform4fv(location,floats);
		case 9->GL20.glUniformMatrix3fv(location,false,floats);
		case 16->GL20.glUniformMatrix4fv(location,false,floats);
		default->GL20.glUniform1fv(location,floats);
		}
	}
}
