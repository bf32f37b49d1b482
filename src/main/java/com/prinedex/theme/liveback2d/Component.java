package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.prinedex.theme.liveback2d.transition.Page;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.trigger.ActionHost;
import com.prinedex.theme.liveback2d.trigger.Expression;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.trigger.LivebackSurface;
import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml scheme 의 컴포넌트 항목을 읽고 그리는 추상 클래스.
 */
public abstract class Component implements LivebackSurface, Page
{
	protected Context context;

	/**
	 * 현재 레이어 정보를 가지고 있는 객체.
	 */
	protected Layer variables;
	/**
	 * 현재 LayerItem 객체를 소유하고 있는 컴포넌트 컨테이너 객체를 가리키는 링크.
	 */
	protected ComponentContainer scheme;
	/**
	 * 현재 LayerItem 객체를 소유하고 있는 상위 LayerItem 객체를 가리키는 링크.
	 * 최상위 아이템의 경우에는 null 을 가진다.
	 */
	protected Component parent;

	// 현재 아이템이 그려져야할 위치를 정한다. 아래와 같은 scheme 를 가진다.
/*
	<component ...
		left="..." top="..."
		width="..." height="..."
		scale="..." angle="..." alpha="..."
		/>
 */
	/**
	 * 아이템의 시작 x 좌표
	 */
	protected int posX;
	/**
	 * 아이템의 시작 y 좌표
	 */
	protected int posY;
	/**
	 * 아이템의 가로 크기
	 */
	protected int width;
	/**
	 * 아이템의 세로 크기
	 */
	protected int height;

	protected Expression leftExpr;
	protected Expression topExpr;
	protected Expression widthExpr;
	protected Expression heightExpr;

	protected Expression scaleExpr;
	protected Expression angleExpr;
	protected Expression alphaExpr;

	/**
	 * 트랜지션 효과로 그릴 때 함께 전달되는 방향(forward).
	 */
	private boolean effectForward = false;

	private Transition effect;
	
	protected int scalePercent = 100;
	protected int angle = 0;
	protected int alphaPercent = 100;

	protected Paint paint = new Paint();	 // default paint

	protected boolean visible = true;
	
	protected int color = Color.RED;

	protected boolean dirty = false;

	/**
	 * overlay 되는 이미지.
	 */
	private BitmapDrawable overlay;
	/**
	 * 컴포넌트 이미지.
	 */
	protected BitmapDrawable image;

	/**
	 * 컴포넌트 클래스를 생성한다.
	 * Layer 클래스를 생성하고
	 * 상위 Layer 를 레이어포인터를 연결시킨다.
	 * @param context UI 컨텍스트
	 * @param scheme 이 컴포넌트를 소유한 컴포넌트 컨테이너 클래스
	 * @param parent 상위 컴포넌트 클래스
	 */
	public Component(Context context, ComponentContainer scheme, Component parent)
	{
		this.context = context;

		// The layer is created before parent and scheme are stored, so Layer's constructor sees
		// those fields still null; the parent link set next needs scheme to be non-null when
		// parent is null.
		this.variables = new Layer(this);

		// 상위 컴포넌트가 없으면 소속 컨테이너의 변수를, 있으면 상위 컴포넌트의 변수를
		// 현재 레이어변수의 상위로 연결해 놓는다.
		this.variables.setParent(parent == null ? scheme.getVariables() : parent.variables);

		this.parent = parent;
		this.scheme = scheme;
	}
	
//==========================================================================================================//
	/**
	 * 이미지를 세로로 slice 한다.
	 * @param context UI 컨텍스트
	 * @param source 원본 Drawable
	 * @param slices slice 의 갯수
	 * @param index	slice 된 Drawable 번호
	 * @return	slice 된 이미지
	 */
	private static Drawable sliceDrawable(Context context, Drawable source, int slices, int index)
	{
		Drawable dest = null;

		if (context != null && source != null)
		{
			final int width = source.getIntrinsicWidth();
			// Integer division drops any remainder, so a 100 px wide source cut into 3 slices
			// gives 33 px slices and the last pixel column is never drawn. slices must be
			// non-zero, and a width below slices yields a zero-width bitmap, which createBitmap
			// rejects.
			final int oneSlideWidth = width / slices;
			final int height = source.getIntrinsicHeight();

			final Bitmap bm = Bitmap.createBitmap(oneSlideWidth, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bm);

			// Shifting the whole source left by index slice widths puts the wanted slice at the
			// origin; for index 2 and 33 px slices the source is drawn from x = -66.
			int startX = - index * oneSlideWidth;
			source.setBounds(startX, 0, startX + width, height);
			canvas.clipRect(0, 0, oneSlideWidth, height);
			source.draw(canvas);

			dest = new BitmapDrawable(context.getResources(), bm);
		}

		return dest;
	}
	
	//==============================================================================//
	
	/**
	 * 테마에 있는 파일에서 컴포넌트 상세 정보를 xml 로 읽어 들인다.
	 * 모든 컴포넌트가 중복해서 읽게되는 xml 상세정보를 현재 클래스에서 파싱하게 한다.
	 * @param parser 파서 클래스
	 * @param theme 테마 패키지 클래스
	 * @return 파싱 성공/실패 여부
	 */
	public boolean loadXml(XmlPullParser parser, ThemePackage theme)
	{
		try
		{
			// Only a START_TAG event is handled; any other event type skips attribute parsing but
			// still reaches the size and position evaluation below.
			int currentType = parser.getEventType();
			final String currentName = parser.getName();

			switch (currentType)
			{
			case XmlPullParser.START_TAG:
				// 트리거 항목
				// 컴포넌트 항목들 중 트리거 항목이 있는지 검색한다.
				if (Trigger.isTriggerType(currentName))
				{
					// 트리거 타입의 컴포넌트가 존재하면, 변수 클래스를 통해, 트리거 쌓기를 한다.
					if (!variables.parseFromXml(parser, theme)) return false;
				}
				// 액션 항목.
				else if (currentName.equals("action"))
				{
					if (!variables.parseFromXml(parser, theme)) return false;
				}
				// 공통 항목
				else
				{
					// 이하에서는 공통 속성에 대한 처리만 진행한다.
					// 속성갯수만큼 반복문을 돌면서, 복사할 수 있다.
					for (int i = 0, count = parser.getAttributeCount(); i < count; i++)
					{
						String attr = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);

						if (attr.equals("src"))
						{
							if(value.length() > 0)
							{
								// resource 폴더 아래부터 시작하는 파일 명을 통해, 비트맵을 얻는다.
								image = (BitmapDrawable)theme.loadDrawable(value, true);
								if (image == null)
									return LivebackLog.logErrorAtLine("resource not found " + value, parser.getLineNumber());

								image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
							}
						}

						// 위치 좌표 설정
						else if (attr.equals("left"))
						{
							// All whitespace is stripped before parsing, so "10 + 5" and "10+5"
							// parse the same. A null result means a syntax error and aborts the
							// load.
							leftExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (leftExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
						}
						else if (attr.equals("top"))
						{
							topExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (topExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
						}

						// 크기 지정
						else if (attr.equals("width"))
						{
							widthExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (widthExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
						}
						else if (attr.equals("height"))
						{
							heightExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (heightExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error " + value, parser.getLineNumber());
						}
						else if (attr.equals("name"))
						{
							variables.setName(value);
						}

						// 그 밖에 속성 - 트리거 외의 동적 파라미터
						else if (attr.equals("alpha"))
						{
							alphaExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (alphaExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
						}
						else if (attr.equals("angle"))
						{
							angleExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (angleExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
						}
						else if (attr.equals("scale"))
						{
							scaleExpr = Expression.parse(new StringBuffer(value.replaceAll("\\s+", "")));
							if (scaleExpr == null)
								return LivebackLog.logErrorAtLine("function or condition syntax error", parser.getLineNumber());
						}
						else if (attr.equals("state"))
						{
							// 초기 라벨이 지정되었으면, 현재 변수 클래스에게 라벨을 지정한다.
							variables.setLabel(value);
						}
					}
				}
				break;
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			return false;
		}

		// Expressions are evaluated once here, at load time, with this component as context; later
		// changes to the values they read do not move or resize the component unless the fields
		// are set again.
		if (image == null)
		{
			if (widthExpr != null)
				width = (int)widthExpr.evalLong(this, null, null);
			if (heightExpr != null)
				height = (int)heightExpr.evalLong(this, null, null);
		}
		else
		{
			// With an image, a missing width or height falls back to the image's intrinsic size,
			// and the image bounds are stretched to the final size.
			width = (int)(widthExpr != null ? widthExpr.evalLong(this, null, null) : image.getIntrinsicWidth());
			height = (int)(heightExpr != null ? heightExpr.evalLong(this, null, null) : image.getIntrinsicHeight());
			image.setBounds(0, 0, width, height);
		}
		// Defaults when an attribute is absent: position 0, scale 100 percent, angle 0, alpha 100
		// percent.
		posX = (int)(leftExpr != null ? leftExpr.evalLong(this, null, null) : 0);
		posY = (int)(topExpr != null ? topExpr.evalLong(this, null, null) : 0);
		scalePercent = (int)(scaleExpr != null ? scaleExpr.evalLong(this, null, null) : 100);
		angle = (int)(angleExpr != null ? angleExpr.evalLong(this, null, null) : 0);
		alphaPercent = (int)(alphaExpr != null ? alphaExpr.evalLong(this, null, null) : 100);

		return true;
	}
	
	/**
	 * {@link Layer#deactivate()} 함수를 호출한다.
	 */
	public void pause()
	{
		// 정지 요청이 들어오면, 현재의 모든 트리거들을 비활성화시킨다.
		if (variables != null) variables.deactivate();
	}

	/**
	 * {@link Layer#activate()} 함수를 호출한다.
	 */
	public void resume()
	{
		// 재시작 요청이 들어오면, 현재의 모든 트리거들을 활성화 시킨다.
		if (variables != null) variables.activate();
	}

//==========================================================================================================//

	/**
	 * {@link Layer#registerTriggers()}함수를 호출한다.
	 */
	public void update()
	{
		// 컨테이너의 업데이트가 실행되면, 현재의 트리거들을 실행될 수 있게 한다.
		if (variables != null) variables.registerTriggers();
	}

	/**
	 * {@link Layer#release()} 함수를 호출한다.
	 */
	public void release()
	{
		if (variables != null) variables.release();
	}

//==========================================================================================================//

	/**
	 * 현재 컴포넌트를 그린다.
	 * <br/> 트랜지션이 지정되어 있으면 트랜지션을 통해 그리고, 아니면 컴포넌트 이미지를 그린다.
	 * @param canvas 화판
	 * @param paint 페인트
	 */
	public void draw(Canvas canvas, Paint paint)
	{
		if (this.visible)
		{
			// 이펙트가 적용된 상태일 때
			if (this.effect != null)
			{
				// When a transition is set it takes over drawing completely; the plain image path
				// below is skipped.
				this.effect.draw(canvas, this, this.effectForward, paint);
			}
			// 이펙트가 적용되지 않은 상태일 때
			else
			{
				// 이미지 드로우
				if (this.image != null)
					canvas.drawBitmap(this.image.getBitmap(), 0, 0, paint);
			}
		}
	}

	//==============================================================================//
	
	public final void requestRedraw()
	{
		// 컨테이너를 가진 컴포넌트가 나올 때까지 상위로 올라가 다시 그리기를 요청한다.
		Component component = this;
		// Climb toward the root until a component with a container is found; if none has one, the
		// redraw request is silently dropped.
		while (component.scheme == null && component.parent != null)
			component = component.parent;
		if (component.scheme != null)
			component.scheme.requestRedrawFromTicker();
	}
	
	/**
	 * {@link Layer#findElement(String)} 함수를 호출하여 변수 클래스가 가진 타겟 문자열과 일치하는 layer item 객체를 얻는다.
	 * @param target 타겟 문자열
	 * @return 찾은 layer item 객체 variable 클래스
	 */
	@Override
	public final Layer findTarget(String target)
	{
		return variables != null ? variables.findElement(target) : null;
	}
	
	/**
	 * 타겟 문자열로 찾은 layer item 객체가 가진 Screen 객체를 얻는다.
	 * @param target 타겟 문자열
	 * @return 찾은 객체가 가진 스크린 객체 ActionHost,
	 * <br/>해당 객체가 없을 경우 null 을 리턴한다.
	 */
	@Override
	public final ActionHost findChild(String target)
	{
		if (variables != null)
		{
			Layer elem = variables.findElement(target);
			if (elem != null)
				return elem.getScreen();
		}
		return null;
	}
	
	/**
	 * 컴포넌트 클래스가 가지고 있는 Context 객체를 얻는다.
	 * @return Context 객체
	 */
	@Override
	public final Context getContext()
	{
		return context;
	}

	//==================================================================//
	
	/**
	 * 현재 변수 클래스를 얻는다.
	 * @return variable 클래스
	 */
	@Override
	public final Layer getCurrentTarget()
	{
		return variables;
	}
	
	/**
	 * {@link Layer#pauseTasks()}를 호출한다.
	 */
	@Override
	public final void pauseAll()
	{
		variables.pauseTasks();
	}
	
	/**
	 * {@link Layer#resumeTasks()} 함수를 호출한다.
	 */
	@Override
	public final void resumeAll()
	{
		variables.resumeTasks();
	}
	
	/**
	 * {@link Layer#clearTasks()} 함수를 호출한다.
	 */
	@Override
	public final void cancelAll()
	{
		variables.clearTasks();
	}
	
	/**
	 * 변수 클래스에 라벨(state)을 지정한다.
	 * @param target 라벨 문자열
	 */
	@Override
	public final void setState(String target)
	{
		variables.setLabel(target);
	}
	
	//==================================================================//

	@Override
	public final int getLeft()
	{
		return posX;
	}

	@Override
	public final int getTop()
	{
		return posY;
	}

	@Override
	public final void setLeft(int left)
	{
		posX = left;
	}

	@Override
	public final void setTop(int top)
	{
		posY = top;
	}

	@Override
	public final int getWidth()
	{
		return width;
	}

	@Override
	public final int getHeight()
	{
		return height;
	}

	@Override
	public final int getTouchX()
	{
		return scheme.getVariables().getScreen().getTouchX();
	}

	@Override
	public final int getTouchY()
	{
		return scheme.getVariables().getScreen().getTouchY();
	}

	@Override
	public final int getTouchDeltaX()
	{
		return scheme.getVariables().getScreen().getTouchDeltaX();
	}

	@Override
	public final int getTouchDeltaY()
	{
		return scheme.getVariables().getScreen().getTouchDeltaY();
	}
	
	//==================================================================//

	/**
	 * @return x pos
	 */
	@Override
	public final int getX()
	{
		return posX;
	}

	/**
	 * @return y pos
	 */
	@Override
	public final int getY()
	{
		return posY;
	}

	@Override
	public final void setPosition(int left, int top)
	{
		posX = left;
		posY = top;
	}

	@Override
	public final int getAngle()
	{
		return angle;
	}

	@Override
	public final void setAngle(int angle)
	{
		this.angle = angle;
	}

	@Override
	public final int getAlpha()
	{
		return alphaPercent;
	}

	@Override
	public final void setScale(int scalePercent)
	{
		this.scalePercent = scalePercent;
	}

	@Override
	public final int getScale()
	{
		return scalePercent;
	}

	@Override
	public final void setAlpha(int alphaPercent)
	{
		this.alphaPercent = alphaPercent;
	}
	
	//==================================================================//

	/**
	 * This method is not supported by drawer objects.
	 */
	@Override
	public void setText(String text) { }

	@Override
	public String getText()
	{
		return null;
	}

	@Override
	public final void setBackground(BitmapDrawable image)
	{
		// Setting a background replaces the size with the image's intrinsic size, or 0 by 0 for
		// null, discarding any width or height set from the XML.
		this.image = image;
		if (image != null)
		{
			width = image.getIntrinsicWidth();
			height = image.getIntrinsicHeight();
		}
		else
		{
			width = 0;
			height = 0;
		}
	}
	
	@Override
	public final void setForeground(BitmapDrawable image)
	{
		this.overlay = image;
	}
	
	@Override
	public final void setTransition(Transition effect, boolean forward)
	{
		this.effect = effect;
		this.effectForward = forward;
	}
	
	@Override
	public final float getScaleY()
	{
		// Both scales stay at 1.0 until the container has drawn once.
		return scheme.scaleY;
	}
	
	@Override
	public final float getScaleX()
	{
		return scheme.scaleX;
	}
	
	//==================================================================//
	
	/**
	 * 플래그를 설정한다. (on/off)
	 */
	@Override
	public final void setTriggerEnabled(String type, boolean state)
	{
		if (variables != null)
			variables.setTriggerEnabled(type, state);
	}
	
	/**
	 * 플래그를 검사한다.
	 */
	@Override
	public final boolean isTriggerEnabled(String type)
	{
		return variables != null ? variables.isTriggerEnabled(type) : false;
	}
	
	//==================================================================//
	
	/**
	 * 현재 컴포넌트를 시각화 처리할지 유무를 지정한다.
	 * @param status 시각화 유무
	 */
	@Override
	public final void setVisible(boolean status)
	{
		if (visible != status)
		{
			visible = status;
		}
	}
	
	@Override
	public final boolean isVisible()
	{
		return visible;
	}
	
	//==================================================================//
	
	@Override
	public final void startAnimation()
	{
		scheme.ticker.increment();
	}
	
	@Override
	public final void stopAnimation()
	{
		scheme.ticker.decrement();
	}
	
	//==============================================================================//
	
	/**
	 * 전달받은 위치 데이터를 이용하여, 현재 컴포넌트가 터치되었는지 변수 클래스에 검사를 요청한다.
	 * @param touchX	x 좌표
	 * @param touchY	y 좌표
	 * @return true : 터치되었음, false : 터치되지 않았음
	 */
	public boolean containsPoint(int touchX, int touchY)
	{
		return variables.hitTest(touchX, touchY);
	}

	/**
	 * 전달받은 위치 데이터와 이벤트 정보를 이용하여, 현재 컴포넌트의 이벤트 핸들러를 호출한다.
	 * @param action	MotionEvent 이벤트 정보
	 * @param touchX	x 좌표
	 * @param touchY	y 좌표
	 * @return true : 터치되었음, false : 터치되지 않았음
	 */
	public boolean dispatchEvent(int action, int touchX, int touchY)
	{
		return variables.hitTestWithId(action, touchX, touchY);
	}
	
	//==============================================================================//

	/**
	 * 등록된 컴포넌트 타입인지 여부를 대문자/소문자를 구분하여 검사한다.
	 * @param type xml scheme 에서의 component type
	 * @return 등록된 타입이면 true
	 */
	public static boolean isKnownType(String type)
	{
		// The list must stay in step with ComponentContainer.createComponent; a type accepted here
		// but not created there would fail to load.
		if (type == null) return false;
		if (type.equals("image")) return true;
		if (type.equals("text")) return true;
		if (type.equals("textDate")) return true;
		if (type.equals("textClock")) return true;
		if (type.equals("analogClock")) return true;
		if (type.equals("digitalClock")) return true;
		if (type.equals("textBattery")) return true;
		if (type.equals("date")) return true;
		if (type.equals("battery")) return true;
		return false;
	}

	@Override
	public final void drawOld(Canvas canvas, Paint paint)
	{
		// 이미지 드로우
		if (this.image != null)
			canvas.drawBitmap(this.image.getBitmap(), 0, 0, paint);
	}
	
	@Override
	public final void drawNew(Canvas canvas, Paint paint)
	{
		if (this.overlay != null)
			canvas.drawBitmap(this.overlay.getBitmap(), 0, 0, paint);
	}
}
