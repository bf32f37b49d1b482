/*
 * Loads one text element, with its nested shadow, trigger and action tags, from the scheme XML,
 * then draws a single string inside the component's box using the parsed alignment, style and
 * optional drop shadow. loadXml walks parser events with a stack of open tags, builds a TextStyle
 * and an optional Shadow from their attributes, resolves the Typeface once parsing ends, and
 * leaves the parser on the event after the closing tag. draw reuses the component's own Paint,
 * copies the caller's paint into it, and applies the style on every frame before measuring and
 * placing the text. WeekText reuses the same parsing by registering its own tag name through
 * addTag and keeps the parsed text attribute as a format, while a parent fills in the shown string
 * through setText.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

/**
 * 2D표현항목 중 문자열을 표현하기위한 엘레먼트를 담당하는 구현체.
 */
public class Text extends Component{

	/**
	 * Gap in pixels kept from the right edge, applied only when the text is right-aligned.
	 */
	private static final int PADDING = 5;
	
	/**
	 * scene에 표시될 문자열의 값을 가진다.
	 */
	protected String text;
	/**
	 * 글자가 표시될 스타일정보를 가진다.
	 */
	protected TextStyle style;
	
	/**
	 * 글자의 그림자효과 설정을 보관한다. null이면 설정값이 없는것.
	 */
	protected Shadow shadow;

	/**
	 * 글자의 위치를 결정하기위해 글자의 크기정보를 보관하는 객체.
	 */
	private Rect textBounds = new Rect(); 

	/**
	 * <text>와 같이 취급할 추가 태그이름들.
	 */
    ArrayList extraTags = new ArrayList();
    
    /**
     * 구성요소를 생성한다.
	 * @param context 컨텍스트값을 제공한다.
	 * @param scheme 스킨구성을 범위지정해준다.
	 * @param parent 상위구성요소인 <code>Component</code>값을 제공한다.
     */
    public Text(Context context, ComponentContainer scheme, Component parent) {
		super(context, scheme, parent);
    }
	/**
	 * 이 문자열구성요소의 그리기를 수행한다.
	 * @param	canvas	시스템의 스크린에 그려지는 용도를 가진다.
	 * @param	paint	이 엘레먼트를 그리기위해 오리지널이미지를 그리기위한 Paint값.
	 */
	@Override
	public final void draw(Canvas canvas, Paint paint) { 
		if(!visible) return;
		// The caller's alpha, or 255 when no paint is given, is scaled by alphaPercent clamped to
		// 0..100, so alpha 200 at 50 percent gives 100; when the result is 0 or there is no text,
		// nothing is drawn and the canvas is left untouched.
		int alpha = (int)( (float)(paint==null ? 255 : paint.getAlpha()) * Math.min(100, Math.max(0, alphaPercent)) /100.0f);
		if(alpha == 0 || text==null) return;
		
		// This save is paired with the restore after drawText, so the translation, clip, rotation
		// and scale below affect only this component; the early returns above come before it and
		// need no restore.
		canvas.save();
		canvas.translate(posX, posY);
		canvas.clipRect(0, 0, width, height);
		// Rotation and scaling pivot on the box centre in local coordinates; an angle that is a
		// multiple of 360 or a scale of 100 percent skips the call.
		if(angle%360 != 0)
			canvas.rotate(angle, width/2, height/2);
		if(scalePercent != 100)
			canvas.scale(scalePercent/100.0f, scalePercent/100.0f, width/2, height/2);

		// The component's own Paint serves as the layer paint; Paint.set copies every setting of a
		// given caller paint, otherwise the values from the previous draw stay in place.
		Paint layerPaint = this.paint;
		if(paint != null)
			layerPaint.set(paint);
		layerPaint.setAlpha(alpha);
		// The base Component draws with the combined alpha before the text settings below are
		// applied to the same Paint.
		super.draw(canvas, layerPaint);
		
		// Paint.setColor also replaces the alpha channel, so the combined alpha is set again after
		// it; an unset size of -1 falls back to 15.
		layerPaint.setColor(style.color);
		layerPaint.setTypeface(style.typeface);
		layerPaint.setTextSize(style.size==-1?15:style.size);
		layerPaint.setAlpha(alpha);
		// A shadow layer is added only when a Shadow was parsed here or handed down by TextDate.
		if(shadow!=null)
			layerPaint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
		// The measured bounds supply the glyph width and height used by the alignment below.
		layerPaint.getTextBounds(text, 0, text.length(), textBounds);
		
		// 하위 4비트는 가로정렬(1 왼쪽, 2 오른쪽, 그 외 가운데), 상위 4비트는 세로정렬(16 위, 32 아래, 그 외 가운데).
		byte textAlign = (byte)(style.align & 0x0000000f);
		// An align with no horizontal bits defaults to left and one with no vertical bits defaults
		// to top, so an unset align of 0 draws at the top-left.
		if( textAlign==0 ) textAlign = 1;
		byte verticalAlign = (byte)(style.align & 0x000000f0);
		if( verticalAlign==0 ) verticalAlign = 16;
		Paint.FontMetricsInt fm = layerPaint.getFontMetricsInt();
		int x=0, y=0;
		
		// With width 100 and text bounds 60 wide, left gives x 0, right gives 100 - 60 - 5 = 35
		// and centre gives (100 - 60) / 2 = 20.
		if(textAlign==1) {
			x=0;
		} else if(textAlign==2) {
			x = (int)(width - textBounds.width()) - PADDING;
		} else {
			x = (int)((width - textBounds.width()) / 2);
		}
		// y is the baseline: top puts it at the measured text height, bottom lifts it by the font
		// descent so descenders touch the lower edge, and centre uses (height + |ascent|) / 2, so
		// height 40 and ascent -12 give 26.
		if(verticalAlign==16) {
			y = (int)textBounds.height();			
		} else if(verticalAlign==32) {
			y = (int)(height - fm.descent);
		} else {
			y = (int)((height + Math.abs(fm.ascent))/2);
		}
		
		canvas.drawText(text, x, y, layerPaint);
		canvas.restore();
	}

	/**
	 * Registers a tag name that loadXml then treats exactly like <text>; a name already present is
	 * not added again.
	 */
	final void addTag(String name) {
		if(!this.extraTags.contains(name))
			this.extraTags.add(name);
	}
	private void removeTag(String name) {
		if(this.extraTags.contains(name))
			this.extraTags.remove(name);
	}
	/**
	 * <text>의 내부값이 주어진 값으로 변동되었음을 적용시킨다.
	 * @param str 변동할 값.
	 */
	@Override
	public void setText(String str) {
		// Unlike the WeekText and DateText overrides, this asks for a redraw after storing the new
		// string.
		this.text = str;
		requestRedraw();
	}
	/**
	 * 이 컴포넌트가 가진 텍스트정보를 반환한다.
	 * @return 텍스트
	 */
	@Override
	public final String getText(){
		return this.text;
	}
	
	//////////////////////////////////////////////////////////////////////// 파싱 및 기능수행정의함수.
	/**
	 * xml에서 넘겨진 파라메터를 통해 text요소를 가공한다.
	 * @param parser 스키마정보를 가져올 xml파서클래스.
	 * @return 성공여부반환
	 */
	@Override
	public boolean loadXml(XmlPullParser parser, ThemePackage themePackage) {
		// Walks parser events from the current start tag, with tagArray as a stack of open tags,
		// so each end tag must match the innermost open one. Nested shadow, trigger and action
		// tags are accepted only when the innermost open tag is the text element itself; any other
		// element ends parsing through LivebackLog.
		String tag;
		int type;
		boolean result = true;
		ArrayList tagArray = new ArrayList();
		
		try {
			while (true) {
		        type = parser.getEventType();		        
		        tag = parser.getName();
		        if (type == XmlPullParser.START_TAG) {
			        if(tag.equals("text")||extraTags.contains(tag)) {
			            // The base Component reads its own attributes from this tag first, then a
			            // fresh TextStyle replaces any earlier one and reads the style attributes.
			            if(!super.loadXml(parser, themePackage)) return false;
			            style = new TextStyle();
			            if(!style.loadScheme(parser)) return false;
			            //text 속성을 읽는다.
			            int count = parser.getAttributeCount();
		        		// Only the text attribute is taken here; the other attributes belong to
		        		// the base Component and TextStyle.
		        		for(int i = 0; i < count; i++) {
		        			String attName = parser.getAttributeName(i);
		        			String attValue = parser.getAttributeValue(i);
		        			if(attName.equals("text"))
		        				this.text = attValue;
		        		}

			            Log.i("LivebackScheme", "[Text.loadScheme]<" + tag + ">");
				        // Pushed so that the matching end tag ends the loop.
				        tagArray.add(tag);

			        } else if(tag.equals("shadow")) {
		        		// The shadow must sit directly inside the text element, which is checked
		        		// against the top of the tag stack.
		        		String lastTag = (String)tagArray.get(tagArray.size() -1);
		        		boolean nested = lastTag.equals("text") || extraTags.contains(lastTag);		        		
		        		if(!nested) 
		        			return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		        		// A shadow tag with no attributes creates no Shadow, so an inherited one
		        		// can be applied instead; its end tag is then matched here.
		        		if(parser.getAttributeCount()>0)
		        			this.shadow = new Shadow();
		        		// When a Shadow already exists, a tag without attributes reads into it
		        		// again and keeps its earlier values.
		        		if(this.shadow!=null) {
		        			if( !this.shadow.loadScheme(parser) ) return false;
		        		} else
		        			tagArray.add(tag);
			        } else if(Trigger.isTriggerType(tag)) {
		        		// Trigger and action tags pass the same direct-child check and are then
		        		// parsed by the base Component from their start tag.
		        		String myTag = (String)tagArray.get(tagArray.size()-1);
		        		boolean nested = myTag.equals("text") || extraTags.contains(myTag);		        		
		        		if(!nested) 
		        			return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		        		if(!super.loadXml(parser, themePackage)) return false;
		        	} else if(tag.equals("action")) {
		        		String parentTag = (String)tagArray.get(tagArray.size() -1);
		        		boolean isParentRightWorx = parentTag.equals("text") || extraTags.contains(parentTag);		        		
		        		if(!isParentRightWorx) 
		        			return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		        		if(!super.loadXml(parser, themePackage)) return false;
		        	} else {
		        		return LivebackLog.logErrorAtLine(
		        							"unknown element " + tag, parser.getLineNumber());
		            }
		        } else if (type == XmlPullParser.END_TAG) {
		        	// Closing the text element steps the parser once more and stops the loop, so
		        	// the caller resumes on the event after it.
		        	String tagName = (String)tagArray.get(tagArray.size()-1);
		            Log.i("LivebackScheme", "[Text.loadScheme]</" + parser.getName() + ">");
		            if(tagName.equals(parser.getName())) {
		            	tagArray.remove(tagArray.size()-1);
		            	if(tagName.equals("text") || extraTags.contains(tagName)) { 
		        			parser.next();
		        			break;
		            	}
		            } else {
		            	Log.i("LivebackScheme", "[Text.loadScheme]loadScheme : not match tag!");
		            	return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
		            }
		        }
		        parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}

		
		//폰트효과의 속성을 정의한다.
		int fontType = style.style==-1 ? Typeface.NORMAL : style.style;
		// The typeface is resolved after parsing: a style of -1 means NORMAL, a named family is
		// used when textFont was given, and the default family is the fallback if creation returns
		// null.
		Typeface typeFace = null; 
		if(style.fontFace != null) {	    	
			typeFace =  Typeface.create(style.fontFace, fontType);
		} else {
			typeFace = Typeface.create(Typeface.DEFAULT, fontType);
		}	    			    
		style.typeface = (typeFace!=null?typeFace:Typeface.create(Typeface.DEFAULT, fontType));
		
		return result;
	}
	
	/**
	 * 텍스트의 글자모양여부를 결정해주는 스타일정보를 가진다.
	 *
	 */
	static final class TextStyle{
		/**
		 * The values -1 for size, style and color, null for fontFace and 0 for align mean not set,
		 * which mergeFrom relies on to fill only the missing values.
		 */
		String fontFace = null;
		int size = -1;
		int style = -1;
		int color = -1; 
		byte align = 0;
		/**
		 * Built from fontFace and style by Text.loadXml or mergeFrom and read by draw.
		 */
		Typeface typeface = null;

		TextStyle(){}
		/**
		 * Reads only the style attributes of the current tag and ignores all others; a bad number
		 * or an unknown style or align token ends with an error logged at that line.
		 */
		public final boolean loadScheme(XmlPullParser parser) {
			int count = parser.getAttributeCount();
			for(int i = 0; i < count; i++) {
				String attName = parser.getAttributeName(i);
				String attValue = parser.getAttributeValue(i);
				if(attName.equals("textFont"))
					fontFace = attValue;
				else if(attName.equals("textSize")) {
					try {
						size = Integer.parseInt(attValue);
					} catch (NumberFormatException e) {
						return LivebackLog.logErrorAtLine("invalid attribute value " + attValue, parser.getLineNumber());
					}
				}
				else if(attName.equals("textStyle")) {
					// Tokens separated by | are looked up in LivebackLog.FONT_STYLES and a match
					// at index j ORs in 1 + j, so the first entry alone gives 1, the second gives
					// 2 and both together give 3.
					StringTokenizer st = new StringTokenizer(attValue, "|");
					boolean calc = false;
					if(st.hasMoreTokens()) {
						calc = false;
						int newStyle = 0;
						while (st.hasMoreTokens()) {
							String token = st.nextToken();
							boolean found = false;
							for(int j = 0; j < LivebackLog.FONT_STYLES.length; j++) {
								if(token.equals(LivebackLog.FONT_STYLES[j])) {
									calc = true;
									newStyle |= (1 + j);
									found = true;
									break;
								}
							}
							if(!found) return LivebackLog.logErrorAtLine(
												"invalid attribute value " + attValue, parser.getLineNumber());
						}
						if(calc) {
							this.style = newStyle;
						}
					} else { // text style can have one value only 
						// Reached only when the value yields no tokens; then the whole value must
						// equal an entry.
						boolean found = false;
						int newStyle = 0;
						for(int j = 0; j < LivebackLog.FONT_STYLES.length; j++) {
							if(attValue.equals(LivebackLog.FONT_STYLES[j])) {
								found = true;
								newStyle |= (1 + j);
								break;
							}
						}
						if(!found) return LivebackLog.logErrorAtLine(
											"invalid attribute value " + attValue, parser.getLineNumber());
						this.style = newStyle;
					}
				}
				else if(attName.equals("textColor")) {
					try {
						// A 0x prefix is parsed as hex through a long and narrowed to int, so an
						// eight-digit ARGB value above the int range, such as 0xFF336699, keeps
						// its bits; any other value is read as decimal.
						if(attValue.indexOf("0x")==0) {
							long longColor = Long.parseLong(attValue.substring(2), 16);
							this.color = (int) longColor;
						} else {
							this.color = Integer.parseInt(attValue);
						}
					} catch (NumberFormatException e) {
						return LivebackLog.logErrorAtLine("invalid attribute value " + attValue, parser.getLineNumber());
					}
				}
				else if(attName.equals("textAlign")) {
					// Align tokens are matched against LivebackLog.TEXT_ALIGNS, and the flag at
					// the same index in LivebackLog.FLAG_BITS is ORed in; draw later splits the
					// byte into its horizontal and vertical parts.
					StringTokenizer st = new StringTokenizer(attValue, "|");
					boolean calc;
					if(st.hasMoreTokens()) {
						calc = false;
						byte newAlign = 0;
						while (st.hasMoreTokens()) {
							String token = (String)st.nextToken();
							boolean found = false;
							for(int j = 0; j < LivebackLog.TEXT_ALIGNS.length; j++) {
								if(token.equals(LivebackLog.TEXT_ALIGNS[j])) {
									calc = true;
									newAlign |= LivebackLog.FLAG_BITS[j];
									found = true;
									break;
								}
							}
							if(!found) 
								return LivebackLog.logErrorAtLine("invalid attribute value "
										+ attValue, parser.getLineNumber());
						}
						if(calc) {
							this.align = newAlign;
						}
					} else { // align can have one value only 
						boolean found = false;
						byte newAlign = 0;
						for(int j = 0; j < LivebackLog.TEXT_ALIGNS.length; j++) {
							if(attValue.equals(LivebackLog.TEXT_ALIGNS[j])) {
								found = true;
								newAlign |= LivebackLog.FLAG_BITS[j];
								break;
							}
						}
						if(!found) 
							return LivebackLog.logErrorAtLine("invalid attribute value " + attValue,
											parser.getLineNumber());
						this.align = newAlign;
					}
												
				} 
			}
			return true;
		}
		/**
		 * 임의의 TextStyle 인스턴스로부터 자신에게 정의되지 않은 스타일값을 가져온다.
		 * @param textStyle null이 아닌 값을 반드시 전달해야 한다.  
		 */
		public final void mergeFrom(TextStyle textStyle){
			// Only fields still at their unset value are copied, so values set on this style win
			// over those of the argument; the typeface is then rebuilt because the font face or
			// style may have changed.
			if( this.size==-1 )
				this.size = textStyle.size;
			if( this.fontFace==null )
				this.fontFace = textStyle.fontFace;
			if( this.style==-1 )
				this.style = textStyle.style;
			if( this.color==-1 )
				this.color = textStyle.color;
			if( this.align==0 )
				this.align = textStyle.align;
			int fontType = this.style==-1 ? Typeface.NORMAL : this.style;
			Typeface typeFace = null; 
			if(this.fontFace != null) {	    	
				typeFace =  Typeface.create(this.fontFace, fontType);
			} else {
				typeFace = Typeface.create(Typeface.DEFAULT, fontType);
			}	    			    
			this.typeface = (typeFace!=null?typeFace:Typeface.create(Typeface.DEFAULT, fontType));
			
		}
		@Override
		public final String toString(){
			return "{face="+this.fontFace+" size="+this.size+" style="+this.style+" color="+this.color+" typeFace" + this.typeface +"}";
		}
	}
	
	/**
	 * 글자의 그림자효과 설정을 정보를 가진다.
	 */
	static final class Shadow{
		/**
		 * 그림자의 흐림 반경
		 */
		int radius = 3;
		/**
		 * 그림자효과 색상
		 */
		int color = Color.BLACK;
		/**
		 * 그림자의 수직방향 이동거리 
		 */
		int dy = 3;
		/**
		 * 그림자의 수평방향 이동거리 
		 */
		int dx = 3;
		public Shadow(){}
		/**
		 * xml파서로부터 파라메터값을 얻어 그림자효과를 흉내내기 위한 값을 설정한다.
		 */
		public final boolean loadScheme(XmlPullParser parser){
			// Expects the parser on the <shadow> start tag and reads radius, dx, dy and color; any
			// other attribute or any nested element fails. It returns on the matching end tag
			// without stepping past it, so the caller's next() moves on, and a number that fails
			// to parse is caught by the general handler below and logged as an unknown error.
			ArrayList tagArray = new ArrayList();
			boolean result;
			try {
				while (true) {
			        int type = parser.getEventType();		        
			        String tag = parser.getName();
			        if (type == XmlPullParser.START_TAG) {
				        if(tag.equals("shadow")) {
				        	//속성정보를 읽는다.
				            int count = parser.getAttributeCount();
			        		for(int i = 0; i < count; i++) {
			        			String attName = parser.getAttributeName(i);
			        			String attValue = parser.getAttributeValue(i);
			        			if(attName.equals("radius")) 
			        				this.radius = Integer.parseInt(attValue);
			        			else if( attName.equals("dx") )
			        				this.dx = Integer.parseInt(attValue);
			        			else if(attName.equals("dy")) 
			        				this.dy = Integer.parseInt(attValue);
			        			else if( attName.equals("color") ){	
			        				// The colour is parsed as in TextStyle, with a 0x prefix read
			        				// as hex through a long.
			        				if(attValue.indexOf("0x")==0) {
			        					long longColor = Long.parseLong(attValue.substring(2), 16);
			        					this.color = (int) longColor;
			        				} else {
			        					this.color = Integer.parseInt(attValue);
			        				}
			        			} else 
			        				return LivebackLog.logErrorAtLine("unknown attribute " 
			        										+ attName, parser.getLineNumber());			        			
			        		}
				            Log.i("LivebackScheme", "[Shadow.loadScheme]<" + tag + ">");
					        tagArray.add(tag);
				        } else {
				        	return LivebackLog.logErrorAtLine("unknown element " 
				        									+ tag, parser.getLineNumber());
				        }
			        } else if (type == XmlPullParser.END_TAG) {
			        	String tagName = (String)tagArray.get(tagArray.size()-1);
			            Log.i("LivebackScheme", "[Shadow.loadScheme]</" + parser.getName() + ">");
			            if(tagName.equals(parser.getName())) {
			            	tagArray.remove(tagArray.size()-1);
			            	if(tagName.equals("shadow")) {
			        			result = true;
			        			break;
			            	}
			            } else {
			            	Log.i("LivebackScheme", "[Shadow.loadScheme]loadScheme : not match tag!");
			            	return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
			            }
			        }
			        parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return LivebackLog.logErrorAtLine("unknown error", parser.getLineNumber());
			}
			return result;
		}
	}
	
	/**
	 * textDate에 포함되어 요일을 표기하는 <code>Text</code>의 요소.
	 * 
	 */
	static final class WeekText extends Text{
		/**
		 * The parsed text attribute, kept as the format that TextDate passes to String.format
		 * along with the weekday name.
		 */
		private String format;
		/**
		 * @param context 컨텍스트값을 제공한다.
		 * @param scheme 스킨구성을 범위지정해준다.
		 * @param parent 상위구성요소 <code>TextDate</code>값을 제공한다.
		 */
		public WeekText(Context context, ComponentContainer scheme, Component parent) {
			super(context, scheme, parent);
		}
		@Override
		public final boolean loadXml(XmlPullParser parser, ThemePackage themePackage) {
			// Registers this tag's own name first so the inherited loader accepts it in place of
			// <text>.
			addTag(parser.getName());
		    if(!super.loadXml(parser, themePackage)) 
		    	return false;
		    else {
		    	// After loading, text still holds the raw attribute, which becomes the format
		    	// before TextDate overwrites text.
		    	format = text;
		    	return true;
		    }
		}
		@Override
		public final void setText(String text) {
			// Stores the string without requesting a redraw; TextDate sets it during each of its
			// own draws.
			this.text = text;
		} 

		/**
		 * 이 요소가 표시할 요일의 포맷 문자열을 반환한다.
		 * 존재하지 않으면 null을 반환한다.
		 * @return String 요일의 포맷을 구성 
		 */
		public final String getFormat() {
			return this.format;
		}
	}
}
