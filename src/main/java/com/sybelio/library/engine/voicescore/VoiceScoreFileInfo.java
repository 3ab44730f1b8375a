/*
 * Holds the settings for one recorded answer and turns them into JSON in two shapes. build() gives
 * the object sent as file_info with an upload. buildTcpParams() gives a string with differently
 * named keys and without type, size or expand. Setters can be called in any order before either
 * build method, and fields that are not set keep the defaults below.
 */
package com.sybelio.library.engine.voicescore;

import com.sybelio.library.engine.utils.Utils;

import org.json.JSONObject;

public class VoiceScoreFileInfo{

	private String type = "AUDIO";
	
	private long size ;
	
	private String text;
	
	private String voiceCoefficient = "1.0f";
	
	private String model = "E";
	
	private String voice_type = "english";
	
	private String voice_engine = "yiqi";
	
	private String category_type = "";
	
	private String expand;
	
	public void setType(String type) {
		this.type = type;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * An empty or null model is ignored, so the previous value (initially "E") stays.
	 */
	public void setModel(String model) {
		if(Utils.isStringEmpty(model)){
			return ;
		}
		this.model = model;
	}
	
	public void setExpand(String expand) {
		this.expand = expand;
	}

	/**
	 * Empty input and values outside 0.6 to 1.9 both become "1.0"; for example "2.0" becomes "1.0"
	 * while "1.5" is kept. A non-numeric string throws NumberFormatException from Float.valueOf.
	 */
	public void setVoiceCoefficient(String voiceCoefficient) {
		if(Utils.isStringEmpty(voiceCoefficient)){
			voiceCoefficient = "1.0";
		}else if(Float.valueOf(voiceCoefficient) < 0.6 || Float.valueOf(voiceCoefficient) > 1.9){
			voiceCoefficient = "1.0";
		}
		this.voiceCoefficient = voiceCoefficient;
	}

	
	public String getVoiceCoefficient() {
		return voiceCoefficient;
	}

	public String getModel() {
		return model;
	}

	public void setVoice_type(String voice_type) {
		this.voice_type = voice_type;
	}

	public String getVoice_type() {
		return voice_type;
	}

	public void setCategory_type(String category_type) {
		this.category_type = category_type;
	}

	public void setVoice_engine(String voice_engine) {
		this.voice_engine = voice_engine;
	}

	public String getCategory_type() {
		return category_type;
	}

	public String getVoice_engine() {
		return voice_engine;
	}

	public String getExpand() {
		return expand;
	}

	public JSONObject build(){
		JSONObject jsonObject = new JSONObject();
	
		try {
			jsonObject.put("type", type);
			jsonObject.put("size", size);
			jsonObject.put("text", text);
			jsonObject.put("back_voice_coefficent", voiceCoefficient);
			jsonObject.put("back_voice_model", model);
			jsonObject.put("back_voice_type", voice_type);
			jsonObject.put("back_voice_engine", voice_engine);
			
			// Category is sent only when non-empty, so the default "" leaves the key out.
			if (!Utils.isStringEmpty(category_type)) {
				jsonObject.put("back_category_type", category_type);
			}
			
			// Expand must hold the text of a JSON object, which is nested as an object; if parsing
			// fails, only this key is dropped and the rest of the object is still returned.
			if (!Utils.isStringEmpty(expand)) {
				try {
					JSONObject expandObject = new JSONObject(expand);
					jsonObject.put("expand", expandObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	public String buildTcpParams(){
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("score-coefficient", voiceCoefficient);
			jsonObject.put("mode", model);
			jsonObject.put("text", text);
			jsonObject.put("voice_type", voice_type);
			jsonObject.put("voice_engine", voice_engine);
			
			if (!Utils.isStringEmpty(category_type)) {
				jsonObject.put("category_type", category_type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	

}
