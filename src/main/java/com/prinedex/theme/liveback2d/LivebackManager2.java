/*
 * Holds the liveback item types parsed from a scheme and the components they create, and acts as
 * the host for both. loadItem fills the item list. start and stop move every item and component
 * between active and stopped, guarded by the running flag, and draw paints components in list
 * order only while running. Components join through addObject and leave in two steps: removeObject
 * queues them and flushPending later drops and releases them, with locks on the lists. An optional
 * shared counter tracks running animations and is incremented, decremented or refreshed by the
 * add, remove and animation calls.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.themepackage.ThemePackage;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * 라이브 백 호스트 인터페이스를 구현하고 
 * 라이브 백의 항목과 오브젝트를 관리한다. 
 */
public final class LivebackManager2 implements LivebackHost2 {
	/**
	 * schemes holds the parsed LivebackItem types, objects holds the live LivebackComponents in
	 * drawing order, and pendingObjects holds components queued for removal.
	 */
	private ArrayList schemes = new ArrayList();
	private ArrayList objects = new ArrayList();
	private ArrayList pendingObjects = new ArrayList();
	private boolean running = false;
	private ActiveCounter activeCounter = null;
	private boolean initialized = false;
	private Layer handle;
	private CommonLivebackDrawer pageDrawer;
	private Context context;
	private PageLayer host = null;

	/**
	 * Component scale, copied once from the page host or background drawer on the first running
	 * draw; it is 1 until then.
	 */
	float scaleX = 1, scaleY = 1;
	
	/** 생성자. PageLayer에 대응된다. */
	public LivebackManager2(Context context, PageLayer host) {
		this.host = host;
		this.context = context;
		
		// A page host supplies the layer handle, the shared animation counter and the touch
		// coordinates.
		if (host != null) {
			this.handle = host.getCurrentTarget();
			this.activeCounter = host.activeCounter;
		}
	}

	/** 생성자. 배경에 설정된 라이브 백에 대응된다. */
	public LivebackManager2(Context context, LivebackType component) {
		this.context = context;

		// Only a CommonLivebackDrawer supplies a handle and counter; any other component leaves
		// both null, so sizes read -1 and counter updates are skipped.
		if (component != null && component instanceof CommonLivebackDrawer) {
			CommonLivebackDrawer drawer = (CommonLivebackDrawer) component;
			this.handle = drawer.getCurrentTarget();
			this.pageDrawer = drawer;
			this.activeCounter = this.pageDrawer.activeCounter;
		}
	}

	/** 핸들을 반환한다. */
	public final com.prinedex.theme.liveback2d.trigger.Layer getHandle() {
		return this.handle;
	}

	/** 타입 이름에 맞는 라이브 백 항목을 생성한다. */
	private LivebackItem createItem(String type) {
		LivebackItem item = null;
		if (type.equals("object")) {
			item = new LinearMoveObjectType(this);
		} else if (type.equals("simpleObject")) {
			item = new SimpleObjectType(this);
		}
		
		return item;
	}

	/** 등록된 객체의 트리거를 연결한다. */
	public final void bindObjects() {
		for (Iterator i = this.schemes.iterator(); i.hasNext();) {
			i.next();
		}

		for (Iterator i = this.objects.iterator(); i.hasNext();) {
			LivebackComponent object = (LivebackComponent) i.next();
			object.bind();
		}
	}
	

	/** 그리기 호출. */
	public final void draw(Canvas canvas, Paint paint) {
		
		if (!this.running) {
			return;
		}
		// Scale is read only once, so later changes in the host's scale are not seen here.
		if (!this.initialized) {
			if (host != null) {
				scaleX = this.host.scaleX;
				scaleY = this.host.scaleY;
			}
			
			if (pageDrawer != null) {
				scaleX = this.pageDrawer.getScaleX();
				scaleY = this.pageDrawer.getScaleY();
			}
			
			
			this.initialized = true;
		}
		
		// Locked so that addObject and flushPending, which lock this list too, cannot change it in
		// the middle of a draw.
		synchronized (this.objects) {
			Iterator i;
			for (i = this.objects.iterator(); i.hasNext();) {
				LivebackComponent item = (LivebackComponent) i.next();
				item.draw(canvas, paint);
			}
		}
	}
	

	/** 일시 정지 호출. */
	public final void stop() {
		// The running flag makes repeated stop or start calls no-ops.
		if (this.running) {
			for (Iterator i = this.schemes.iterator(); i.hasNext();) {
				LivebackItem handle = (LivebackItem) i.next();
				handle.deactivate();
			}

			for (Iterator i = this.objects.iterator(); i.hasNext();) {
				LivebackComponent handle = (LivebackComponent) i.next();
				handle.stop();
			}

			this.running = false;
		}
	}

	/** 시작 호출. */
	public final void start() {
		if (!this.running) {
			for (Iterator i = this.schemes.iterator(); i.hasNext();) {
				LivebackItem handle = (LivebackItem) i.next();
				handle.activate();
			}

			for (Iterator i = this.objects.iterator(); i.hasNext();) {
				LivebackComponent handle = (LivebackComponent) i.next();
				handle.resume();
			}

			this.running = true;
		}
	}

	/** 라이브 백 스킴을 파싱한다. */
	public final boolean loadItem(XmlPullParser parser, ThemePackage pack) {
		// The current tag picks the item type. An unknown tag or a failed item parse returns false
		// and adds nothing to schemes.
		LivebackItem item = null;
		String name = parser.getName();
		if (name.equals("object")) {
			item = new LinearMoveObjectType(this);
		} else if (name.equals("simpleObject")) {
			item = new SimpleObjectType(this);
		}

		if (item == null) {
			return false;
		}

		if (!item.loadScheme(parser, pack)) {
			return false;
		}

		this.schemes.add(item);
		return true;
	}


	/** 리소스를 해제한다. */
	public final void dispose() {
		// Components are stopped and released before the item types are deactivated and released,
		// and both lists are emptied; the LinearMoveObjectType pool is cleared as well.
		ArrayList objects = this.objects;
		if (objects.size() > 0) {
			Iterator i;
			for (i = objects.iterator(); i.hasNext();) {
				LivebackComponent item = (LivebackComponent) i.next();
				item.stop();
				item.release();
			}

			objects.clear();
		}

		ArrayList schemes = this.schemes;
		if (schemes.size() > 0) {
			Iterator i;
			for (i = schemes.iterator(); i.hasNext();) {
				LivebackItem item = (LivebackItem) i.next();
				item.deactivate();
				item.release();
			}

			schemes.clear();
		}

		LinearMoveObjectType.clearPool();
		// With the page host cleared, the touch getters answer -1 from here on.
		this.host = null;
	}

	/** 모든 항목의 오프셋을 초기화한다. */
	public final void resetOffsets() {
		for (Iterator i = this.schemes.iterator(); i.hasNext();) {
			LivebackItem handle = (LivebackItem) i.next();
			handle.resetOffset();
		}
	}


	/** 터치 드래그 이동량을 모든 항목에 전달한다. */
	public final void dragBy(int dx, int dy) {
		for (Iterator i = this.schemes.iterator(); i.hasNext();) {
			LivebackItem handle = (LivebackItem) i.next();
			handle.dragBy(dx, dy);
		}
	}

	
	/** 모든 항목의 속도 배율을 설정한다. */
	private void applyScale(float scale) {
		for (Iterator i = this.schemes.iterator(); i.hasNext();) {
			LivebackItem handle = (LivebackItem) i.next();
			handle.setSpeed(scale);
		}
	}


	/** 라이브 백 객체를 제거 대기 리스트에 추가한다. */
	@Override
	public final void removeObject(LivebackComponent object, boolean immediate) {
		// Removal is deferred: the component stays in objects, still drawn and updated, until
		// flushPending removes and releases it.
		synchronized (this.pendingObjects) {
			this.pendingObjects.add(object);

			// When immediate is true the animation counter is decremented; otherwise the counter's
			// owner, if any, is asked to refresh. addObject mirrors this with an increment.
			if (this.activeCounter != null) {
				if (immediate) {
					this.activeCounter.decrement();
				} else if (this.activeCounter.owner != null) {
					this.activeCounter.owner.refresh();
				}
			}
		}
	}

	/** 라이브 백 객체를 등록한다. */
	@Override
	public final void addObject(LivebackComponent object, boolean immediate) {
		// A component added while running has its layer activated at once, because start only
		// resumes components that are already in the list.
		if (object.layer != null) {
			if (this.running) {
				object.layer.activate();
			}
		}

		synchronized (this.objects) {
			this.objects.add(object);

			if (this.activeCounter != null) {
				if (immediate) {
					this.activeCounter.increment();
				} else if (this.activeCounter.owner != null) {
					this.activeCounter.owner.refresh();
				}
			}
		}
	}

	/** 카운터를 감소시킨다. */
	@Override
	public final void stopAnimation() {
		if (this.activeCounter != null) {
			this.activeCounter.decrement();
		}
	}

	/** 카운터를 증가시킨다. */
	@Override
	public final void startAnimation() {
		if (this.activeCounter != null) {
			this.activeCounter.increment();
		}
	}

	/** 임시 객체 리스트를 플러시한다. */
	public final void flushPending() {
		// Each pending component is removed under the objects lock and then released, and the
		// queue is emptied afterwards.
		synchronized (this.pendingObjects) {
			for (Iterator i = this.pendingObjects.iterator(); i.hasNext();) {
				LivebackComponent object = (LivebackComponent) i.next();
				synchronized (this.objects) {
					this.objects.remove(object);
				}
				object.release();
			}

			this.pendingObjects.clear();
		}
	}

	/** 라이브 백 객체를 재생한다. */
	public final void updateObjects() {
		for (Iterator i = this.objects.iterator(); i.hasNext();) {
			LivebackComponent object = (LivebackComponent) i.next();
			object.update();
		}
	}

	/** 지정된 이름을 가진 항목으로 지정된 위치에 객체를 생성한다. */
	final void createObjectAt(String name, int x, int y) {
		// Only SimpleObjectType items are matched. The first one whose handle name equals name
		// creates and binds one component; if none matches, nothing is created.
		for (Iterator i = this.schemes.iterator(); i.hasNext();) {
			LivebackItem item = (LivebackItem) i.next();

			if (item instanceof SimpleObjectType) {
				SimpleObjectType obj = (SimpleObjectType) item;
				if (!name.equals(obj.handle.getName())) {
					continue;
				}

				LivebackComponent instance = obj.createObjectAt(x, y);
				instance.bind();
				break;
			}
		}
	}

	/** 지정된 좌표 위치에 등록된 라이브 백 항목이 존재하는지 검사한다. */
	private boolean hitTest(int x, int y) {
		ArrayList objects = this.objects;
		for (int i = objects.size() - 1; i >= 0; i--) {
			LivebackComponent object = (LivebackComponent) objects.get(i);
			LivebackItem item = object.type;
			if (item.hitTest(object, x, y)) {
				return true;
			}
		}
		return false;
	}

	/** 지정된 좌표 위치에 등록된 라이브 백 항목이 존재하는지 검사한다. */
	public final boolean hitTestExtended(int action, int x, int y) {
		ArrayList objects = this.objects;
		// Searched from the end because draw paints in list order, so the last-added component is
		// on top and wins the hit.
		for (int n = objects.size() - 1; n >= 0; n--) {
			LivebackComponent object = (LivebackComponent) objects.get(n);
			LivebackItem item = object.type;
			if (item.hitTestExtended(object, action, x, y)) {
				return true;
			}
		}
		return false;
	}

	/** 라이브 백 가로 사이즈를 반환한다 */
	@Override
	public final int getWidth() {
		// Size comes from the handle's screen, and is -1 when no handle was set.
		return this.handle != null ? this.handle.getScreen().getWidth() : -1;
	}

	/** 라이브 백 세로 사이즈를 반환한다 */
	@Override
	public final int getHeight() {
		return this.handle != null ? this.handle.getScreen().getHeight() : -1;
	}

	/** 호스트 시작 X축 좌표를 반환한다. */
	@Override
	public final int getTouchX() {
		return this.host != null ? this.host.getTouchX() : -1;
	}

	/** 호스트 시작 Y축 좌표를 반환한다. */
	@Override
	public final int getTouchY() {
		return this.host != null ? this.host.getTouchY() : -1;
	}

	/** 호스트 오른쪽 화면 좌표를 반환한다. */
	@Override
	public final int getTouchDeltaX() {
		return this.host != null ? this.host.getTouchDeltaX() : -1;
	}

	/** 호스트 아랫쪽 화면 좌표를 반환한다. */
	@Override
	public final int getTouchDeltaY() {
		return this.host != null ? this.host.getTouchDeltaY() : -1;
	}

	/** 컨텍스트를 반환한다. */
	@Override
	public final Context getContext() {
		return this.context;
	}

	/** 지정된 이름을 가진 라이브 백 객체의 개수를 반환한다. */
	public final int countObjectsNamed(String name) {
		// Counts only SimpleObjectItem components whose type handle name equals name; all other
		// components are skipped.
		int n = 0;

		Iterator i;
		for (i = this.objects.iterator(); i.hasNext();) {
			LivebackComponent object = (LivebackComponent) i.next();
			if (!(object instanceof SimpleObjectItem)) {
				continue;
			}

			String state = ((SimpleObjectItem) object).type.handle.getName();
			if (state != null && state.equals(name)) {
				n++;
			}
		}

		return n;
	}

	/** 라이브 백 객체의 X축 배율을 반환한다. */
	@Override
	public final float getScaleX() {
		return this.scaleX;
	}

	/** 라이브 백 객체의 Y축 배율을 반환한다. */
	@Override
	public final float getScaleY() {
		return this.scaleY;
	}
}
