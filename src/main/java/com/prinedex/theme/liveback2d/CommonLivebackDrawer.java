/*
 * Runs a paged 2D live background described by an XML scheme, with an optional object manager
 * drawn on top and a trigger Layer that carries actions and settings. loadScheme fills pageList
 * from background elements: inline pages are parsed at once, and page references are resolved
 * against named page elements once parsing ends. Looping is turned on only when there is more than
 * one page. prepare binds pages, manager and triggers. resume starts the manager and registers
 * activeCounter with the redraw scheduler, and pause undoes both. Offset and workspace changes
 * feed updateFocus, which picks the visible current and next pages, then drawFrame paints them,
 * through the transition when two are visible.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;

import com.prinedex.theme.liveback2d.transition.Page;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.setting.LivebackSection;
import com.prinedex.theme.liveback2d.setting.LivebackSetting;
import com.prinedex.theme.liveback2d.setting.LivebackSettingItem;
import com.prinedex.theme.liveback2d.setting.LivebackSettingItemAction;
import com.prinedex.theme.liveback2d.setting.LivebackSettingManager;
import com.prinedex.theme.liveback2d.trigger.ActionHost;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommonLivebackDrawer extends LivebackType implements ActionHost, LivebackHost, Page {

	/**
	 * Created by loadScheme on the first object or simpleObject element, so it stays null for
	 * schemes without objects and every use checks for null.
	 */
	protected LivebackManager2 manager;

	/**
	 * Pages shown in scroll order. During parsing, referenced pages sit here as null placeholders
	 * until loadScheme resolves them by index after the parse loop.
	 */
	protected ArrayList pageList = new ArrayList();
	/**
	 * Named page definitions keyed by their target's name. This stays null until the first page
	 * element is parsed.
	 */
	private HashMap pages;
	/**
	 * Base page index that updateFocus adds to currentWorkspace. It is -1 until loadScheme sets it
	 * to 0, and setCurrentWorkspace shifts it when looping wraps.
	 */
	protected int pageIndex = -1;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * The canvas size is read from the first locked canvas only and reused for later fitting.
	 */
	private boolean sizeCaptured = false;
	PageLayer currentPage = null;
	PageLayer nextPage = null;
	/**
	 * Page whose focus triggers last fired; updateFocus compares against it so the triggers fire
	 * once per page change, not on every frame.
	 */
	PageLayer focusedPage = null;
	/**
	 * Set only by a transition element; updateFocus and drawFrame use it only in looping mode.
	 */
	Transition transition;
	protected boolean looping = false;
	/**
	 * Direction from the last updateFocus, handed to transition.draw.
	 */
	private boolean forward;
	/**
	 * Horizontal shift of the last wide-page draw, passed to the page as its touch offset so
	 * touches line up with the shifted content.
	 */
	private float shiftX = 0;
	/**
	 * Page that received ACTION_DOWN; the rest of the gesture goes to it even if currentPage
	 * changes mid-gesture.
	 */
	private PageLayer touchedPage = null;
	private RedrawScheduler redrawScheduler = null;
	ActiveCounter activeCounter = new ActiveCounter();
	/**
	 * Touch-down position and the last scaled drag distance, used to turn MOVE events into
	 * per-event deltas for the manager.
	 */
	private float downX = 0f;
	private float downY = 0f;
	private int lastX = 0;
	private int lastY = 0;
	private Layer layer;

	public CommonLivebackDrawer(Context context) {
		super(context);
		name = "complex";
		layer = new Layer(CommonLivebackDrawer.this);
	}

	private int indexOfPage(PageLayer page) {
		return pageList.indexOf(page);
	}

	@Override
	public final void prepare() {
		// The scheduler is obtained here, so pause and resume called before prepare skip
		// registering activeCounter. Pages and manager are bound before layer.registerTriggers
		// runs.
		redrawScheduler = RedrawScheduler.getInstance(this);
		for (Iterator iterator = pageList.iterator(); iterator.hasNext();) {
			PageLayer page = (PageLayer) iterator.next();
			page.bind();
		}
		if(manager != null) {
			manager.bindObjects();
		}
		layer.registerTriggers();
	}

	@Override
	public final void applySettings(LivebackSettingManager manager) {
		// The parameter named manager shadows the field, so inside this loop it is the settings
		// manager. A restored index below 0 falls back to the setting's default; if that is also
		// negative, the setting is skipped.
		for (int i = 0; i < manager.getSectionCount(); ++i) {
            LivebackSection section = manager.getSection(i);
            for (int j = 0; j < section.getSettingCount(); ++j) {
            	LivebackSetting setting = section.getSetting(j);
            	int index = manager.restore(setting);
            	if (index < 0) {
            		index = setting.getDefaultIndex();
            	}
            	if (index >= 0) {
	            	LivebackSettingItem item = setting.getSettingItem(index);
	                for (int k = 0; k < item.getSettingItemActionCount(); ++k) {
	                    LivebackSettingItemAction action = item.getSettingItemAction(k);
	
	                    String target = action.getTarget();
	                    String command = action.getCommand();
	                    String[] params = action.getParams();
	
	                    // Each action of the chosen item is handed to the trigger layer by target
	                    // name, command and parameters.
	                    layer.applySetting(target, command, params);
	                }
            	}
            }
        }
	}

	@Override
	public final void dispose() {
		for (Iterator iterator = pageList.iterator(); iterator.hasNext();) {
			PageLayer page = (PageLayer) iterator.next();
			// pageList can still hold null placeholders when reference resolution did not
			// complete, hence the null check.
			if (page != null) {
				page.releaseResources();
			}
		}
		if (manager != null) {
			manager.dispose();
		}
		// Static call, so it affects caches shared by every Layer, not only this drawer's.
		Layer.clearCaches();
	}

	@Override
	public final void pause() {
		super.pause();
		for (Iterator iterator = pageList.iterator(); iterator.hasNext();) {
			PageLayer page = (PageLayer) iterator.next();
			page.detach();
		}
		if (manager != null) {
			manager.stop();
		}
		if (redrawScheduler != null) {
			redrawScheduler.unregister(activeCounter);
		}
	}

	@Override
	public final void resume() {
		super.resume();
		if (manager != null) {
			manager.start();
		}
		if (redrawScheduler != null) {
			redrawScheduler.register(activeCounter);
		}
		// Re-applies the stored offset so that, while running, focus is recomputed and a frame is
		// drawn right away.
		setOffset(offset);
	}

	@Override
	public final void setOffset(float offset) {
		// Outside looping mode, values outside 0..1 are dropped; looping mode lets the offset run
		// past either end so setCurrentWorkspace can wrap pages.
		if (looping || (!(offset < 0) && !(offset > 1))) {
			super.setOffset(offset);
			if(running) {
				updateFocus(offset);
				drawFrame();
			}
		}
	}

	@Override
	public final void setCurrentWorkspace(int workspace) {
		// The offset is read before the superclass call, so the wrap test below uses the value
		// from before the workspace change.
		float offset = this.offset;
		super.setCurrentWorkspace(workspace);
		if (looping) {
			// once the scroll has gone a whole page past either end, wrap around to the other side
			if (offset < 0) {
				// Wrap only when the overshoot past 0 equals exactly one page step,
				// 1/(workspaceCount-1). Both sides are scaled by 1e6 and truncated to int, so float
				// noise below one millionth is ignored; with 5 workspaces the step is 0.25 and the
				// trigger is -offset == 0.25.
				if ((int)(1e6f * -offset) - (int) (1f / (workspaceCount - 1) * 1e6f) == 0) {
					// Backward wrap: the offset is reset to 0 and the base index steps back one
					// page. With 3 pages, pageIndex 0 becomes 2.
					super.setOffset(0f);
					pageIndex = pageIndex - 1 < 0 ? pageList.size() - 1
							: pageIndex - 1;
				}
			} else if (offset > 1) {
				if ((int)(1e6f * (offset - 1)) - (int) (1f / (workspaceCount - 1) * 1e6f) == 0) {
					super.setOffset(1);
					// Forward wrap: the offset is reset to 1 and the base index steps on one page.
					// With 3 pages, pageIndex 2 becomes 0.
					pageIndex = (pageIndex + 1) % pageList.size();
				}
			}
		}
	}

	private void updateFocus(float offset) {
		final int workspaceCount = this.workspaceCount;
		int nextIndex = -1;
		int currentIndex = pageIndex;

		int count = pageList.size();
		// A single workspace or a non-looping scheme always shows the first page alone, with no
		// transition partner.
		if (workspaceCount == 1 || !looping) {
			currentPage = (PageLayer) pageList.get(0);
			currentPage.attach(false);
			nextPage = null;
			return;
		}

		// fv is the signed distance in pages from the current workspace's page; its sign gives the
		// direction and its size gives the transition progress. For example, with 5 workspaces,
		// offset 0.6 and workspace 2, fv = 4*0.6 - 2 = 0.4, a 40% forward transition.
		float fv = (workspaceCount - 1) * offset - currentWorkspace;
		// This assumes currentWorkspace + pageIndex is not negative; a negative sum would give a
		// negative index, and getPage would then return null.
		currentIndex = (currentWorkspace + currentIndex) % count;
		// When fv is exactly 1, the scroll has finished a whole page, so the following page
		// becomes current with no partner. A fraction keeps the same current page and makes the
		// following one the next page. The backward branch mirrors this with -1.
		if (fv > 0) {
			transition.setProgress((float) Math.min(1, fv));
			forward = true;
			if (fv == 1) {
				currentIndex = (currentIndex + 1) % count;
			} else {
				nextIndex = (currentIndex + 1) % count;
			}
		} else if (fv < 0) {
			transition.setProgress((float) Math.min(1, -fv));
			forward = false;
			if (fv == -1) {
				currentIndex = currentIndex - 1 < 0 ? count - 1
						: currentIndex - 1;
			} else {
				nextIndex = currentIndex - 1 < 0 ? count - 1 : currentIndex - 1;
			}
		}
		// getPage returns null for -1, so newNext is null whenever fv is 0 or exactly ±1, meaning
		// a single page is on screen.
		PageLayer newCurrent = getPage(currentIndex);
		PageLayer newNext = getPage(nextIndex);
		// The page's focus triggers fire only once the view rests on a single page that differs
		// from the one that last had focus.
		if (newNext == null && looping && focusedPage != newCurrent) {
			newCurrent.fireFocusTriggers();
			focusedPage = newCurrent;
		}

		// Only pages that are neither the new current nor the new next page are detached, so a
		// page that stays visible is not detached and reattached.
		if (currentPage != null && currentPage != newCurrent
				&& currentPage != newNext) {
			currentPage.detach();
		}
		if (nextPage != null && nextPage != newCurrent
				&& nextPage != newNext) {
			nextPage.detach();
		}
		newCurrent.attach(false);
		if (newNext != null) {
			newNext.attach(false);
		}

		currentPage = newCurrent;
		nextPage = newNext;
	}

	/**
	 * Negative indexes give null, which serves as the no-page marker; others wrap modulo the page
	 * count.
	 */
	private PageLayer getPage(int index) {
		if (index < 0) {
			return null;
		}
		index = index % pageList.size();
		return (PageLayer) pageList.get(index);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean result;

		// Only plain DOWN, MOVE and UP reach the manager. getAction keeps pointer-index bits, so
		// multi-touch pointer events match none of these branches.
		int action = event.getAction();
		if (manager != null) {
			if(action == android.view.MotionEvent.ACTION_UP) {
				lastX = 0;
				lastY = 0;
				// On UP the manager's drag offsets are reset before the release hit test.
				manager.resetOffsets();
				manager.hitTestExtended(action, (int) event.getX(), (int) event.getY());
			} else if (action == android.view.MotionEvent.ACTION_MOVE) {
				// movement since touch down, scaled down by 4
				int newX = (int)(event.getX()-downX)>>2;
				// Each MOVE sends only the change in the scaled distance since the previous event.
				// For example, moves of 10 and then 37 px give scaled values 2 and 9, so dragBy
				// gets 2 and then 7, which sum to the scaled total.
				int newY = (int)(event.getY()-downY)>>2;
				manager.dragBy(newX-lastX,newY-lastY);
				lastX = newX;
				lastY = newY;
			} else if (action == android.view.MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
				lastX = 0;
				lastY = 0;
				manager.hitTestExtended(action, (int) event.getX(), (int) event.getY());
			}
		}
		if (currentPage != null) {
			// The page gets the shift from the last wide draw so it can map screen touches onto
			// its content.
			currentPage.setTouchOffsetX(shiftX);

			if (action == MotionEvent.ACTION_DOWN) {
				touchedPage = currentPage;
			}
			// Later events go to the page chosen at ACTION_DOWN; with no such page, the event is
			// reported as not handled.
			if (touchedPage != null && touchedPage.onTouch(event)) {
				result = true;
			} else {
				result = false;
			}

		} else {
			result = false;
		}

		return result;
	}

	private void drawPage(Canvas canvas) {
		int maxCanvasWidth = canvasWidth;
		// A page wider than it is tall is fitted into twice the canvas width so it can scroll
		// horizontally. The scaled flag means fitting happens only once per page.
		if(!currentPage.scaled) {
			if(currentPage.getWidth()>currentPage.getHeight()) {
				maxCanvasWidth *= 2;
			}
			currentPage.fitToSize(maxCanvasWidth, canvasHeight);
		}
		int scaledWidth = (int) (currentPage.getWidth() * currentPage.getScaleX());
		if (scaledWidth > canvasWidth) {
			canvas.save();
			// The overflow width is spread across offset 0..1. For example, with a content width of
			// 1440 and a canvas of 720 at offset 0.5, the shift is 360.
			shiftX = (scaledWidth - canvasWidth) * offset;
			canvas.translate(-shiftX, 0);
			currentPage.draw(canvas, null);
			canvas.restore();
		} else {
			currentPage.draw(canvas, null);
		}
	}

	/**
	 * Returns a named page only when it is not already in pageList; otherwise it returns null, and
	 * it also returns null for an unknown id.
	 */
	final PageLayer findPage(String pageId) {
		if (pages.containsKey(pageId)) {
			PageLayer page = (PageLayer) pages.get(pageId);
			if (pageList.contains(page)) {
				return null;
			}
			return page;
		}
		return null;
	}
	
	/**
	 * Does nothing when oldPage is not in the list. Otherwise, if the old page was showing as
	 * current or next and attached, it is detached and the new page is attached with true in its
	 * place; focus moves to the new page too.
	 */
	final void replacePage(PageLayer oldPage, PageLayer page) {
		int index = pageList.indexOf(oldPage);
		if(index >= 0) {
			pageList.set(index, page);
			if(currentPage == oldPage) {
				if(currentPage.isAttached()) {
					currentPage.detach();
					currentPage = page;
					page.attach(true);
				} else {
					currentPage = page;
				}
			}
			if(nextPage != null && nextPage == oldPage) {
				if(nextPage.isAttached()) {
					nextPage.detach();
					nextPage = page;
					page.attach(true);
				} else {
					nextPage = page;
				}
			}
			if(oldPage == focusedPage && page != null) {
				focusedPage = page;
			}
		}
	}

	@Override
	public final void drawNew(Canvas canvas, Paint paint) {
		// Called through the Page interface when the transition draws: drawNew paints the incoming
		// page and drawOld the current one, each fitted to the canvas passed in without the width
		// doubling used for wide pages.
		if (nextPage != null) {
			if (!nextPage.scaled) {
				nextPage.fitToSize(canvas.getWidth(), canvas.getHeight());
			}
			nextPage.draw(canvas, paint);
		}
	}

	@Override
	public final void drawOld(Canvas canvas, Paint paint) {
		if (currentPage != null) {
			if (!currentPage.scaled) {
				currentPage.fitToSize(canvas.getWidth(), canvas.getHeight());
			}
			currentPage.draw(canvas, paint);
		}
	}

	@Override
	public final void drawFrame() {
		Canvas canvas = null;
		try {
			// The surface canvas is locked only when a holder exists, and the finally block posts
			// it back even when drawing throws.
			if (holder != null) {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					if (!sizeCaptured) {
						canvasWidth = canvas.getWidth();
						canvasHeight = canvas.getHeight();
						sizeCaptured = true;
					}
					// Clears to transparent so nothing from the previous frame shows through.
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					if (looping) {
						// A transition is drawn only while a partner page is visible; at rest,
						// only the current page is drawn.
						if (nextPage != null) {
							transition.draw(canvas, this, forward, null);
						} else {
							drawOld(canvas, null);
						}
					} else {
						// Non-looping mode draws the single page scrolled across its extra width
						// in step with the offset, as the wide-page example above shows.
						int maxCanvasWidth = canvasWidth;
						if(!currentPage.scaled) {
							if(currentPage.getWidth()>currentPage.getHeight()) {
								maxCanvasWidth *= 2;
							}
							currentPage.fitToSize(maxCanvasWidth, canvasHeight);
						}
						int scaledWidth = (int) (currentPage.getWidth() * currentPage.getScaleX());
						if (scaledWidth > canvasWidth) {
							canvas.save();
							shiftX = (scaledWidth - canvasWidth) * offset;
							canvas.translate(-shiftX, 0);
							currentPage.draw(canvas, null);
							canvas.restore();
						} else {
							currentPage.draw(canvas, null);
						}
					}
					
					if(manager != null) {
						// Manager objects are drawn under the current page's scale so they stay
						// aligned with the page's scaled coordinates. The save and restore pair is
						// skipped when the scale is 1 in both directions.
						float sx = currentPage.scaleX;
						float sy = currentPage.scaleY;
						if(sx != 1f || sy != 1f) {
							canvas.save();
							canvas.scale(currentPage.scaleX, currentPage.scaleY);
						}
						manager.draw(canvas, null);
						if(sx != 1f || sy != 1f) {
							canvas.restore();
						}
					}
				}
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * The drawer reports itself at the origin.
	 */
	@Override
	public final int getX() {
		return 0;
	}

	@Override
	public final int getY() {
		return 0;
	}

	@Override
	public final int getWidth() {
		// Size comes from the page at pageIndex, not from currentPage, so it can differ while
		// another page is shown.
		PageLayer page = (PageLayer) pageList.get(pageIndex);
		return page.getWidth();
	}

	@Override
	public final int getHeight() {
		PageLayer page = (PageLayer) pageList.get(pageIndex);
		return page.getHeight();
	}

	@Override
	public final void setVisible(boolean visible) {
	}

	/**
	 * State flags, task control and trigger switches are all forwarded to the single trigger
	 * layer.
	 */
	@Override
	public final void setState(String flag) {
		if (layer != null) {
			layer.setLabel(flag);
		}
	}

	@Override
	public final Layer getCurrentTarget() {
		return layer;
	}

	@Override
	public final void pauseAll() {
		if (layer != null) {
			layer.pauseTasks();
		}
	}

	@Override
	public final void resumeAll() {
		if (layer != null) {
			layer.resumeTasks();
		}
	}

	@Override
	public final void cancelAll() {
		if (layer != null) {
			layer.clearTasks();
		}
	}

	@Override
	public final void setTriggerEnabled(String flag, boolean value) {
		if (layer != null) {
			layer.setTriggerEnabled(flag, value);
		}
	}

	@Override
	public final boolean isTriggerEnabled(String flag) {
		if (layer != null) {
			return layer.isTriggerEnabled(flag);
		}
		return false;
	}

	/**
	 * Touch coordinates and deltas are reported as -1.
	 */
	@Override
	public final int getTouchX() {
		return -1;
	}

	@Override
	public final int getTouchY() {
		return -1;
	}

	@Override
	public final int getTouchDeltaX() {
		return -1;
	}

	@Override
	public final int getTouchDeltaY() {
		return -1;
	}

	@Override
	public final ActionHost findChild(String id) {
		return null;
	}

	@Override
	public final Layer findTarget(String id) {
		if (layer != null) {
			return layer.findElement(id);
		}
		return null;
	}

	@Override
	public final void setText(String text) {
		return;
	}

	@Override
	public boolean loadScheme(XmlPullParser parser, ThemePackage tpk) {
		// tags is a stack of open elements used to check nesting; pageIds runs parallel to
		// pageList, holding null for inline pages and the referenced id otherwise.
		ArrayList tags = new ArrayList();
		ArrayList pageIds = new ArrayList();
		try {
			while (true) {
				int event = parser.getEventType();
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					// liveback must be the outermost element and may appear only once.
					if (tag.equals("liveback")) {
						if (tags.size() == 0) {
							Log.i("LivebackScheme", "[CommonLivebackDrawer.loadScheme]<" + tag + ">");
							tags.add(tag);
						} else {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
					} else if (tag.equals("transition")) {
						// transition must sit directly inside liveback and carry exactly one type
						// attribute whose value is listed in LivebackLog.TRANSITIONS.
						if (!((String) tags.get(tags.size() - 1)).equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						if (parser.getAttributeCount() != 1) {
							return LivebackLog.logErrorAtLine("incorrect attribute count", parser.getLineNumber());
						}
						String attribute = parser.getAttributeName(0);
						String value = parser.getAttributeValue(0);
						if (attribute.equals("type")) {
							boolean valid = false;
							for (int i = 0; i < LivebackLog.TRANSITIONS.length; ++i) {
								if (value.equals(LivebackLog.TRANSITIONS[i])) {
									valid = true;
									break;
								}
							}
							if (valid) {
								transition = Transition.create(value);
								Log.i("LivebackScheme", "[CommonLivebackDrawer.loadScheme]<" + tag + ">");
								tags.add(tag);
							} else {
								return LivebackLog.logErrorAtLine("unknown attribute value " + value, parser.getLineNumber());
							}
						} else {
							return LivebackLog.logErrorAtLine("unknown attribute " + attribute, parser.getLineNumber());
						}
					} else if (tag.equals("background")) {
						// background must sit inside transition and carry exactly one attribute,
						// either src or page.
						if (!((String) tags.get(tags.size() - 1)).equals("transition")) {
							return LivebackLog.logFailure();
						}
						if (parser.getAttributeCount() != 1) {
							return LivebackLog.logErrorAtLine("incorrect attribute count", parser.getLineNumber());
						}
						String attribute = parser.getAttributeName(0);
						if (attribute.equals("src")) {
							// An inline page is parsed at once; a null id is still added so
							// pageIds indices stay aligned with pageList.
							pageIds.add(null);
							PageLayer page = new PageLayer(context, this);
							if(page.loadScheme(parser, tpk)) {
								pageList.add(page);
							} else {
								return false;
							}
						} else if (attribute.equals("page")) {
							// A page reference gets a null placeholder in pageList that is filled
							// after parsing. Only this branch pushes its tag, so only this branch
							// expects its end tag to be matched here.
							pageIds.add(parser.getAttributeValue(0));
							pageList.add(null);
							Log.i("LivebackScheme", "[CommonLivebackDrawer.loadScheme]<" + tag + ">");
							tags.add(tag);							
						} else {
							return LivebackLog.logErrorAtLine("unknown attribute " + attribute, parser.getLineNumber());
						}
					} else if (tag.equals("page")) {
						// Top-level page definitions are not added to the display list; they are
						// stored by name for references to find.
						String parentTag = (String) tags.get(tags.size() - 1);
						if (!parentTag.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						PageLayer page = new PageLayer(context, this);
						if(page.loadScheme(parser, tpk)) {
							if(pages == null) {
								pages = new HashMap();
							}
							pages.put(page.getCurrentTarget().getName(), page);
						} else {
							return false;
						}
					} else if(tag.equals("object") || tag.equals("simpleObject")) {
						String parentTag = (String) tags.get(tags.size() - 1);
						if (!parentTag.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						if (manager == null) {
							manager = new LivebackManager2(context, this);
						}
						if(manager.loadItem(parser, tpk)) {
						} else {
							return false;
						}
					} else if (tag.equals("action")) {
						String parentTag = (String) tags.get(tags.size() - 1);
						if (!parentTag.equals("liveback")) {
							return LivebackLog.logErrorAtLine("invalid scheme", parser.getLineNumber());
						}
						// Top-level action elements are parsed into the trigger layer.
						if (!layer.parseFromXml(parser, tpk)) {
							return false;
						}
					}

				} else if (event == XmlPullParser.END_TAG) {
					String parentTag = (String) tags.get(tags.size() - 1);
					Log.i("LivebackScheme", "[CommonLivebackDrawer.loadScheme]</" + parser.getName() + ">");
					// An end tag must close the element on top of the stack. Closing liveback ends
					// the loop; any mismatch fails the load.
					if (parentTag.equals(parser.getName())) {
						tags.remove(tags.size() - 1);
						if (parentTag.equals("liveback")) {
							break;
						}
					} else {
						Log.i("LivebackScheme",
								"[CommonLivebackDrawer.loadScheme]"
										+ "loadScheme : not match tag!");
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

		// Each placeholder is filled from the named pages by index; an id with no matching
		// definition fails the whole load.
		for (int i = 0; i < pageIds.size(); ++i) {
			String id = (String) pageIds.get(i);
			if (id != null) {
				if (pages != null && pages.containsKey(id)) {
					PageLayer page = (PageLayer) pages.get(id);
					if (page != null) {
						pageList.set(i, page);
					} else {
						return LivebackLog.logError("Not found page id : " + id);
					}
				} else {
					return LivebackLog.logError("Not found page id : " + id);
				}
			}
		}

		// Looping starts at page index 0 and needs at least two pages.
		looping = pageList.size() > 1;
		pageIndex = 0;
		tags.clear();
		return true;
	}

	@Override
	public final Context getContext() {
		return context;
	}

	@Override
	public final void updateState() {
		// Only the manager and the up to two visible pages are flushed or advanced; detached pages
		// are left alone.
		if (manager != null) {
			manager.flushPending();
		}
		if (currentPage != null) {
			currentPage.flushPending();
		}
		if (nextPage != null) {
			nextPage.flushPending();
		}
	}

	@Override
	public final void advanceFrame() {
		if (manager != null) {
			manager.updateObjects();
		}
		if (currentPage != null) {
			currentPage.updateObjects();
		}
		if (nextPage != null) {
			nextPage.updateObjects();
		}
	}

	@Override
	public final String getText() {
		return null;
	}

	@Override
	public final void release() {
	}

	public final boolean isLooping() {
		return looping;
	}

	@Override
	public final boolean isVisible() {
		return true;
	}

	@Override
	public final float getScaleX() {
		// Returns the horizontal scale of the first fitted page in list order, or 1 when no page
		// has been fitted yet.
		for(Iterator i = pageList.iterator();i.hasNext();) {
			PageLayer page = (PageLayer)i.next();
			if(page.scaled) {
				return page.scaleX;
			}
		}
		return 1f;
	}

	@Override
	public final float getScaleY() {
		// This returns the vertical scale of the first page that has been fitted, or 1 if no
		// page has been fitted yet.
		for(Iterator i = pageList.iterator();i.hasNext();) {
			PageLayer page = (PageLayer)i.next();
			if(page.scaled) {
				return page.scaleY;
			}
		}
		return 1f;
	}

	@Override
	public final void setTop(int top) {}

	@Override
	public final void setLeft(int left) {}

	@Override
	public final int getLeft() {
		return 0;
	}

	@Override
	public final int getTop() {
		return 0;
	}
}
