package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * 디지털 시계 컴포넌트 클래스이다.
 */
public final class DigitalClockComponent extends ClockElement
{
	private DateItemComponent amPmView;
	private NumberItemComponent hourView;
	private NumberItemComponent minuteView;

	private ArrayList children = new ArrayList();

	//===================================================================//

	/**
	 * DigitalClock 클래스의 상위클래스인 {@link ClockElement#ClockElement(Context, ComponentContainer, Component)} 가 호출된다.
	 * @param context UI 컨텍스트
	 * @param scheme 이 컴포넌트를 소유한 컴포넌트 컨테이너 클래스
	 * @param parent 상위 컴포넌트 클래스
	 */
	public DigitalClockComponent(Context context, ComponentContainer scheme, Component parent)
	{
		super(context, scheme, parent);
	}

	//===================================================================//
	
	/**
	 * {@link ClockElement#pause()} 상위 클래스의 함수를 호출한다.
	 * <br/> 가지고 있는 하위 컴포넌트의 {@link Component#pause()}를 호출한다.
	 */
	@Override
	public final void pause()
	{
		super.pause();

		ArrayList children = this.children;
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			((Component)it.next()).pause();
		}
	}

	/**
	 * {@link ClockElement#resume()} 상위 클래스의 함수를 호출한다.
	 * <br/> 가지고 있는 하위 컴포넌트의 {@link Component#resume()}를 호출한다.
	 */
	@Override
	public final void resume()
	{
		super.resume();

		ArrayList children = this.children;
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			((Component)it.next()).resume();
		}
	}

	/**
	 * 현재 클래스의 변수클래스를 릴리스한다.
	 * <br/> 하위 컴포넌트들을 릴리스한다.
	 */
	@Override
	public final void release()
	{
		if (variables != null)
			variables.release();

		ArrayList children = this.children;
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			((Component)it.next()).release();
		}
	}

	//===================================================================//

	/**
	 * {@link ClockElement#update()} 상위 클래스의 함수를 호출한 뒤,
	 * 하위 컴포넌트들의 {@link Component#update()}를 호출한다.
	 */
	@Override
	public final void update()
	{
		super.update();

		ArrayList children = this.children;
		for (Iterator it = children.iterator(); it.hasNext();)
		{	
			((Component)it.next()).update();
		}
	}

	/**
	 * 위치, 각도, 배율, 알파값을 적용하여 현재 클래스를 그린다.
	 * <br/> 시/분/오전오후 하위 컴포넌트의 프레임을 현재 시간으로 지정한 뒤
	 * 하위 컴포넌트들을 그린다.
	 */
	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		// 인자로 넘어온 페인트의 알파값을 얻어 놓는다.
		int alpha = paint != null ? paint.getAlpha() : 255;
		// 계산된 알파값 퍼센테이지 변수에 의한 알파값을 계산해 놓는다.
		alpha = (int)((float)alpha * (float)Math.min(100, Math.max(0, alphaPercent)) / 100.0f);

		// 투명하지 않은 상태일 때에만 그린다.
		if (visible && alpha != 0)
		{
			// 그리기 전, 시간정보를 로드한다.
			updateTime();

			// 캔버스 세이브 정보를 복사해 놓는다.
			canvas.save();
			canvas.translate(posX, posY);
			// The clip is applied before rotation and scaling, so a rotated or enlarged clock is
			// cut to its unrotated width-by-height box.
			canvas.clipRect(0, 0, width, height);

			// 캔버스의 각도 적용을 한다.
			if (angle % 360 != 0)
				canvas.rotate(angle, width / 2, height / 2);

			// 캔버스의 배율 적용을 한다.
			if (scalePercent != 100)
			{
				final float scale = (float)scalePercent / 100.0f;
				canvas.scale(scale, scale, width / 2, height / 2);
			}

			// 계산된 알파값을 페인트에 적용한다.
			Paint scopePaint = this.paint;
			if (paint != null)
				scopePaint.set(paint);
			scopePaint.setAlpha(alpha);

			// super class drawing
			super.draw(canvas, scopePaint);

			// 시간정보를 다시 업데이트한다.
			updateTime();

			if (hourView != null)
			{
				int hour = getHour12();
				hourView.setNumber(hour);
			}
			if (minuteView != null)
			{
				int minute = getMinute();
				minuteView.setNumber(minute);
			}
			if (amPmView != null)
			{
				int pm = getAmPm();
				// Any non-zero value from getAmPm maps to frame 1, so the amPm child needs exactly
				// two frames.
				amPmView.setFrame(pm == 0 ? 0 : 1);
			}

			ArrayList children = this.children;	// cache 성 코드이다.
			for (Iterator it = children.iterator(); it.hasNext();)
			{
				((Component)it.next()).draw(canvas, scopePaint);
			}

			canvas.restore();
		}
	}

	//==============================================================================//
	
	/**
	 * digitalClock 항목과 그 하위 항목(amPm, hour, minute, separator, 트리거, 액션)을 읽는다.
	 * 하위 컴포넌트는 생성하여 children 에 추가한다.
	 * digitalClock 의 종료 태그를 만나면 true 를 리턴한다.
	 */
	@Override
	public final boolean loadXml(XmlPullParser parser, ThemePackage theme)
	{
		// This stack tracks open tags so that child tags are accepted only directly inside
		// digitalClock. A child tag seen before any digitalClock tag makes get(-1) throw, and the
		// broad catch turns that into a load failure.
		ArrayList<String> tagBuffers = new ArrayList<String>();

		// 예외처리를 시작한다.
		try
		{
			while (true)
			{
				int currentType = parser.getEventType();
				final String currentName = parser.getName();

				switch (currentType)
				{
				case XmlPullParser.START_TAG:
					if (currentName.equals("digitalClock"))
					{
						// The digitalClock tag's own attributes go through the common parser
						// before the tag is pushed onto the stack.
						if (!super.loadXml(parser, theme)) return false;
						Log.i("LivebackScheme", "[DigitalClock.loadScheme]<" + currentName + ">");
						tagBuffers.add(currentName);
					}
					// amPm
					else if (currentName.equals("amPm"))
					{
						// 직전 태그가 digitalClock 인 경우에만 하위 항목으로 읽는다.
						if (tagBuffers.get(tagBuffers.size() - 1).equals("digitalClock"))
						{
							DateItemComponent component = new DateItemComponent(context, scheme, this, "amPm");
							if (!component.loadXml(parser, theme)) return false;
							// 지역 변수 필드에서 저장해 놓는다.
							amPmView = component;
							children.add(amPmView);
						}
						else return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					// hour
					else if (currentName.equals("hour"))
					{
						if (tagBuffers.get(tagBuffers.size() - 1).equals("digitalClock"))
						{
							NumberItemComponent component = new NumberItemComponent(context, scheme, this, "hour");
							if (!component.loadXml(parser, theme)) return false;
							hourView = component;
							children.add(hourView);
						}
						else return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					// minute
					else if (currentName.equals("minute"))
					{
						if (tagBuffers.get(tagBuffers.size() - 1).equals("digitalClock"))
						{
							NumberItemComponent component = new NumberItemComponent(context, scheme, this, "minute");
							if (!component.loadXml(parser, theme)) return false;
							minuteView = component;
							children.add(minuteView);
						}
						else return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					// separator(colon)
					else if (currentName.equals("separator"))
					{
						if (tagBuffers.get(tagBuffers.size() - 1).equals("digitalClock"))
						{
							ImageScheme component = new ImageScheme(context, scheme, this);
							// 구분태그 그룹에 현재 태그를 등록해 놓는다.
							component.addGroupTag(currentName);
							
							if (!component.loadXml(parser, theme)) return false;
							
							// 구분태그 그룹에서 해당 태그를 제거해 놓는다.
							component.removeGroupTag(currentName);
							
							children.add(component);
						}
						else return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					// 트리거 항목
					// 컴포넌트 항목들 중 트리거 항목이 있는지 검색한다.
					else if (Trigger.isTriggerType(currentName))
					{
						if (tagBuffers.get(tagBuffers.size() - 1).equals("digitalClock"))
						{
							if (!super.loadXml(parser, theme)) return false;
						}
						else return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					// 액션 항목.
					else if (currentName.equals("action"))
					{
						if (tagBuffers.get(tagBuffers.size() - 1).equals("digitalClock"))
						{
							if (!super.loadXml(parser, theme)) return false;
						}
						else return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					else return LivebackLog.logErrorAtLine("unknown element " + currentName, parser.getLineNumber());
					break;

				case XmlPullParser.END_TAG:
					// 최종 태그 하나를 얻어내고.
					final String lastTag = tagBuffers.get(tagBuffers.size() - 1);
					Log.i("LivebackScheme", "[DigitalClock.loadScheme]</" + parser.getName() + ">");
					// 현재 태그명과 다른 경우에 대한 예외처리를 해 놓는다.
					if (!lastTag.equals(parser.getName()))
					{	
						Log.i("LivebackScheme", "[DigitalClock.loadScheme]loadScheme : not match tag!");
						return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					// 얻어낸 최종 태그를 버퍼에서 지워준다.
					tagBuffers.remove(tagBuffers.size() - 1);
					// 현재 종료하는 태그가 digitalClock 인 경우 읽기를 끝낸다.
					if (lastTag.equals("digitalClock"))
					{
						return true;
					}
					break;
				}
				// The parser advances only here; every branch that does not return must fall
				// through to this call, or the loop would spin on the same event.
				parser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
	}
}
