package com.prinedex.theme.liveback2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;

import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * 컴포넌트 컨테이너 클래스이다.
 * <br/> 테마 xml 파일의 컴포넌트 항목들을 읽어 들여 보관한다.
 */
public final class ComponentContainer
{
	/**
	 * This field is static, so every container shares one battery level. It stays 0 until the
	 * first battery broadcast arrives.
	 */
	static int batteryLevel;

	private Context context;
	private boolean started = false;

	/**
	 * 밀도값과 스케일값을 PageLayer 로부터 읽어 왔는지 여부.
	 */
	private boolean scaleInitialized = false;
	float scaleX = 1.0F;
	float scaleY = 1.0F;

	/**
	 * 페이지 레이어의 변수 클래스 객체
	 */
	private Layer variables;

	private PageLayer host;

	private ArrayList components = new ArrayList();

	//==============================================================================//

	/**
	 * 컴포넌트의 다시 그리기 요청을 전달받는 카운터.
	 * <br/> PageLayer 클래스가 가진 activeCounter 를 받아 둔다.
	 */
	protected ActiveCounter ticker = null;

	private static final class TimeReceiver extends BroadcastReceiver
	{
		private ComponentContainer owner;
		
		public TimeReceiver(ComponentContainer owner)
		{
			this.owner = owner;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// 타이머 요청
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
					|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
					|| intent.getAction().equals(Intent.ACTION_TIME_TICK))
			{
				owner.requestRedrawFromTicker();
			}
		}
	}
	
	private static final class BatteryReceiver extends BroadcastReceiver
	{
		private ComponentContainer owner;
		
		public BatteryReceiver(ComponentContainer owner)
		{
			this.owner = owner;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// 배터리 정보 요청
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// A broadcast missing either extra keeps the previous level but still triggers a
				// redraw; level 50 on scale 200 stores 25.
				if (level >= 0 && scale > 0)
					batteryLevel = (level * 100) / scale;
				owner.requestRedrawFromTicker();
			}
		}
	}
	
	private TimeReceiver timeReceiver = null;
	private BatteryReceiver batteryReceiver = null;
	
	//==============================================================================//
	
	/**
	 * 변수 클래스에서 호출하는 생성자.
	 * @param context Context 클래스
	 * @param host PageLayer 클래스.
	 */
	public ComponentContainer(Context context, PageLayer host)
	{
		this.context = context;
		if (host != null)
		{
			this.host = host;	// PageLayer 클래스를 저장한다.
			this.variables = host.getCurrentTarget();	// 변수 클래스를 PageLayer 클래스로부터 가져와, 로컬로 저장해 놓는다.
			this.ticker = host.activeCounter;	// PageLayer 에서 가진 애니메이션 카운터를 받아, 로컬로 저장해 놓는다.
		}
	}

	//==============================================================================//
	
	/**
	 * 컨테이너가 갖고 있는 컴포넌트들의 갱신을 위해 수행한다.
	 * <br/> 각 컴포넌트의 {@link Component#update()} 함수를 한번씩 수행한다.
	 */
	public final void updateAll()
	{
		ArrayList components = this.components;	// cache 성 코드이다.
		for (Iterator it = components.iterator(); it.hasNext();)
		{
			// 각각의 컴포넌트별로 업데이트를 수행한다.
			((Component)it.next()).update();
		}
	}
	
	//==============================================================================//

	/**
	 * 컨테이너가 갖고 있는 컴포넌트들의 드로잉을 위해 수행한다.
	 * <br/> 각 컴포넌트의 {@link Component#draw(Canvas, Paint)} 함수를 한번씩 수행한다.
	 * <br/> 처음 호출될 때 PageLayer 로부터 스케일값과 밀도값을 읽어 둔다.
	 * @param canvas 화판
	 * @param inputPaint 페인트
	 */
	public final void draw(Canvas canvas, Paint inputPaint)
	{
		// Scale values are read lazily on the first draw, because host may not have them ready
		// when the container is constructed; host must be non-null by then.
		if (!scaleInitialized)
		{
			scaleX = host.getScaleX();
			scaleY = host.getScaleY();
			scaleInitialized = true;
		}

		ArrayList components = this.components;	// cache 성 코드이다.
		for (Iterator iterator = components.iterator(); iterator.hasNext();)
		{
			// 각각의 컴포넌트로 드로잉을 수행한다.
			((Component)iterator.next()).draw(canvas, inputPaint);
		}
	}

	//==============================================================================//

	/**
	 * 컨테이너를 정지시키기 위해 수행한다.
	 * <br/> 정지 요청이 들어오면, 현재의 모든 컴포넌트들의 {@link Component#pause()} 함수를 호출한다.
	 * <br/> 등록된 타임존/시간 변경 수신 클래스객체 timeReceiver 를 해제한다.
	 * <br/> 등록된 배터리정보 수신 클래스객체 batteryReceiver 를 해제한다.
	 */
	public final void stop()
	{
		// The started flag makes stop and start idempotent, so a receiver is never registered
		// twice or unregistered twice, either of which Android rejects.
		if (started)
		{
			ArrayList components = this.components;	// cache 성 코드이다.
			for (Iterator iterator = components.iterator(); iterator.hasNext();)
			{
				((Component)iterator.next()).pause();
			}
			
			// 타이머 리시버 중단 요청
			if (timeReceiver != null)
			{
				context.unregisterReceiver(timeReceiver);
				timeReceiver = null;
			}
			// 배터리 리시버 중단 요청
			if (batteryReceiver != null)
			{
				context.unregisterReceiver(batteryReceiver);
				batteryReceiver = null;
			}
			started = false;
		}
	}

	/**
	 * 컨테이너를 시작시키기 위해 수행한다.
	 * <br/> 시작 요청이 들어오면, 현재의 모든 컴포넌트들의 {@link Component#resume()} 함수를 호출한다.
	 * <br/> 타임존/시간 변경 수신 클래스객체 timeReceiver 를 시스템 runtime 에 등록한다.
	 * <br/> 배터리정보 수신 클래스객체 batteryReceiver 를 시스템 runtime 에 등록한다.
	 */
	public final void start()
	{
		if (!started)
		{
			ArrayList components = this.components;	// cache 성 코드이다.
			for (Iterator iterator = components.iterator(); iterator.hasNext();)
			{
				((Component)iterator.next()).resume();
			}

			// 타이머 리시버 등록 요청
			if (timeReceiver == null)
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				timeReceiver = new TimeReceiver(this);
				// ACTION_TIME_TICK can only be received through a receiver registered at runtime,
				// which is why these receivers are registered here rather than declared.
				context.registerReceiver(timeReceiver, filter);
			}
			// 배터리 리시버 등록 요청
			if (batteryReceiver == null)
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				batteryReceiver = new BatteryReceiver(this);
				// Registering for the sticky ACTION_BATTERY_CHANGED delivers the current battery
				// state right away, so batteryLevel is filled soon after start.
				context.registerReceiver(batteryReceiver, filter);
			}
			started = true;
		}
	}

	//==============================================================================//
	
	/**
	 * 컨테이너 및 컴포넌트를 소멸시키기 위해 수행한다.
	 * <br/> 모든 컴포넌트의 {@link Component#release()} 함수를 호출한다.
	 * <br/> 수신 클래스객체들을 런타임에서 해제한다.
	 * <br/> 저장한 컴포넌트들을 {@link ArrayList#clear} 함수를 호출하여 모두 지운다.
	 */
	public final void destroy()
	{
		// Unlike stop, destroy does not check started and does not reset it. The receiver fields
		// are nulled, so calling it again does not unregister twice.
		ArrayList components = this.components;	// cache 성 코드이다.
		for (Iterator iterator = components.iterator(); iterator.hasNext();)
		{
			// 각각의 컴포넌트별로 릴리스를 수행한다.
			((Component)iterator.next()).release();
		}
		
		// 리시버 해제 요청
		if (timeReceiver != null)
		{
			context.unregisterReceiver(timeReceiver);
			timeReceiver = null;
		}
		// 리시버 해제 요청
		if (batteryReceiver != null)
		{
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		components.clear();
	}
	
	//=============================================================================//

	/**
	 * 테마에 있는 파일에서 컴포넌트 상세 정보를 xml 로 읽어 들인다.
	 * <br/> 컴포넌트를 생성한 후 속성들을 해당 컴포넌트가 xml 로 읽어 들이게 한다.
	 * @param parser 파서 클래스
	 * @param theme 테마 패키지 클래스
	 * @return 전체 성공/실패 여부
	 */
	public final boolean loadComponent(XmlPullParser parser, ThemePackage theme)
	{
		// 컴포넌트 타입을 읽는다.
		final String currentName = parser.getName();
		
		// 해당 스키마에 대한 컴포넌트를 생성한다.
		Component component = createComponent(currentName,  null);
		if (component == null)
			return LivebackLog.logErrorAtLine("invalid component " + currentName, parser.getLineNumber());
			
		final boolean result = component.loadXml(parser, theme);
		// 결과값이 참인 경우에만, 컴포넌트 컨테이너 리스트에 등록한다.
		if (result)
		{
			// A component that fails to load is dropped, but loading as a whole still reports the
			// failure to the caller.
			components.add(component);
		}

		return result;
	}
	
	//=============================================================================//

	/**
	 * 전달받은 type 문자열로 컴포넌트를 생성해 반환한다.
	 * @param type 타입 문자열
	 * @param parent 상위 컴포넌트 클래스
	 * @return 새롭게 생성한 컴포넌트, 알 수 없는 타입이면 null
	 */
	final Component createComponent(String type, Component parent)
	{
		Component component = null;

		// A type string must be non-null here; an unknown type returns null.
		if (type.equals("image")) component = new ImageScheme(context, this, parent);
		else if (type.equals("text")) component = new Text(context, this, parent);
		else if (type.equals("analogClock")) component = new AnalogClock(context, this, parent);
		else if (type.equals("digitalClock")) component = new DigitalClockComponent(context, this, parent);
		else if (type.equals("textClock")) component = new TextClockType(context, this, parent);
		else if (type.equals("textDate")) component = new TextDate(context, this, parent);
		else if (type.equals("textBattery")) component = new TextBatteryType(context, this, parent);
		else if (type.equals("date")) component = new DateScheme(context, this, parent);
		else if (type.equals("battery")) component = new BatteryLivebackDrawer(context, this, parent);
		return component;
	}
	
	//==============================================================================//
	
	/**
	 * 페이지 레이어의 변수 클래스를 얻는다.
	 * @return 변수 클래스
	 */
	public final Layer getVariables()
	{
		return variables;
	}

	//=============================================================================//

	/**
	 * 액티브 카운터를 통해 다시 그리기를 요청한다.
	 */
	public final void requestRedrawFromTicker()
	{
		// The redraw goes through the ticker's owner; without a host in the constructor, ticker is
		// null and redraw requests are ignored.
		if (ticker != null && ticker.owner != null)
		{
			ticker.owner.refresh();
		}
	}

	//=============================================================================//
	
	/**
	 * 전달받은 위치 데이터를 이용하여, 컴포넌트들 중 터치된 컴포넌트가 존재하는지 검사하고,
	 * 존재할 경우 true 를 리턴한다.
	 * @param touchX	x 좌표
	 * @param touchY	y 좌표
	 * @return true : 터치되었음, false : 터치되지 않았음
	 */
	private boolean hitTest(int touchX, int touchY)
	{
		ArrayList components = this.components;	// cache 성 코드이다.
		// Iterating from the end tests the last-added component, which is drawn on top, first; the
		// first hit stops the search.
		for (int i = components.size() - 1; i >= 0; i--)
		{
			// 터치된 컴포넌트가 존재하면 true 를 리턴한다.
			if (((Component)components.get(i)).containsPoint(touchX, touchY))
				return true;
		}
		return false;
	}
	
	/**
	 * 전달받은 위치 데이터와 이벤트 정보를 이용하여, 터치된 컴포넌트의 이벤트 핸들러를 호출한다.
	 * @param action	MotionEvent 이벤트 정보
	 * @param touchX	x 좌표
	 * @param touchY	y 좌표
	 * @return true : 터치되었음, false : 터치되지 않았음
	 */
	public final boolean dispatchTouch(int action, int touchX, int touchY)
	{
		ArrayList components = this.components;	// cache 성 코드이다.
		for (int i = components.size() - 1; i >= 0; i--)
		{
			// 터치된 컴포넌트가 존재하면 true 를 리턴한다.
			if (((Component)components.get(i)).dispatchEvent(action, touchX, touchY))
				return true;
		}
		return false;
	}
	
	//=============================================================================//
}
