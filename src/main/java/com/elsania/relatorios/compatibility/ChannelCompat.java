/*
 * Creates and deletes Android notification channels on API 26 and later, and builds notifications
 * through a fluent builder that chooses how to construct them by SDK level. CompatBuilder collects
 * settings in its own fields and in a legacy Notification object. build() then either copies them
 * into a platform Notification.Builder or, on the oldest releases, fills the legacy object by
 * reflection. CompatAction holds an action's icon, title and intent, and keeps the platform action
 * it last built in step with later updates. A typical sequence is createChannel or
 * createLowChannel, then a CompatBuilder given that channel, then setters, and finally notify,
 * build or startForeground.
 */
package com.elsania.relatorios.compatibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.elsania.relatorios.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ChannelCompat {

    /**
     * Registers a high-importance channel with lights, vibration and full content on the lock
     * screen, using the string resource as the user-visible name. Below API 26 nothing is created
     * and null is returned; CompatBuilder accepts that null on those releases because it only
     * reads the channel from API 26 on.
     */
    public static NotificationChannel createChannel(Context context, String channelId,
                                                    int nameResource) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, context.getString(nameResource),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * Works like createChannel but registers the channel at low importance and does not enable
     * lights or vibration; it also returns null below API 26.
     */
    public static NotificationChannel createLowChannel(Context context, String channelId,
                                                    int nameResource) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, context.getString(nameResource),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * Removes the channel with the given id on API 26 and later. Any exception is passed to
     * AppUtils.logException instead of propagating to the caller.
     */
    public static void deleteChannel(Context context, String channelId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel(channelId);
            }
        }catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Setters only record values; nothing reaches the system until build, notify or
     * startForeground runs. Each build reads the current fields, so one instance can be changed
     * and posted again under the same id to update what is shown.
     */
    public static class CompatBuilder {

        /**
         * Upper bound on the length of the title, text and ticker; truncate cuts longer sequences
         * to this many characters.
         */
        private static final int MAX_CHARSEQUENCE_LENGTH = 5120;

        private Context context;
        int state;
        /**
         * Holds the icon, timestamp, ticker and flags. From API 11 only its icon, timestamp and
         * ticker are copied into the platform builder; below that it is the object build returns.
         */
        public Notification notification;
        public Notification.Style style;
        public CharSequence contentTitle;
        public CharSequence contentText;
        PendingIntent contentIntent;
        boolean showWhen;
        public boolean usesChronometer;
        /**
         * A value of 0 means unset and is never passed to the platform builder.
         */
        int color;
        String category;
        String channelId;
        private boolean autoCancel;
        private boolean ongoing;
        public ArrayList<CompatAction> actions;

        /**
         * Reflection handles and the argument array for the pre-API-5 setForeground call and the
         * pre-API-11 setLatestEventInfo call. They start null and are filled on the first
         * successful lookup.
         */
        private Method setForegroundMethod = null;
        /**
         * Last state given to setForegroundFlag, so that repeated requests for the same state skip
         * the reflective call.
         */
        private boolean foreground = false;
        private Object[] setLatestEventInfoArgs = null;
        private Method setLatestEventInfoMethod = null;

        /**
         * Starts with the current time as the timestamp, the default audio stream, the timestamp
         * shown, and no flags, actions or style. On API 26 and later the channel must be non-null
         * because its id is read here; below that the argument is ignored.
         */
        public CompatBuilder(Context context, NotificationChannel channel) {
            this.notification = new Notification();
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = Notification.STREAM_DEFAULT;
            this.autoCancel = false;
            this.ongoing = false;
            this.showWhen = true;
            this.usesChronometer = false;
            this.color = 0;
            this.category = null;
            this.channelId = null;
            this.actions = new ArrayList<>();
            style = null;
            this.state = 0;
            this.context = context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                setChannelId(channel.getId());
        }

        /**
         * Looks up Service.setForeground by reflection only below API 5 and returns false if the
         * lookup fails. From API 5 on it returns true without setting setForegroundMethod;
         * setForegroundFlag is only reached below API 5.
         */
        private boolean findSetForeground() {
            if (AppUtils.getSdkVersion() < Build.VERSION_CODES.ECLAIR) {
                try {
                    setForegroundMethod = Service.class.getMethod("setForeground", boolean.class);
                }
                catch (NoSuchMethodException e) {
                    Log.w("Report", "OS doesn't have Service.startForeground OR Service.setForeground!", e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Caches setLatestEventInfo(Context, CharSequence, CharSequence, PendingIntent) on its
         * first success. It returns false when the method cannot be found, and build then returns
         * the notification without that content set.
         */
        private boolean findSetLatestEventInfo(Notification n) {
            if (setLatestEventInfoMethod == null) {
                try {
                    setLatestEventInfoMethod = n.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                }
                catch (NoSuchMethodException e) {
                    Log.w("Report", "OS doesn't have Service.startForeground OR Service.setForeground!", e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Wraps the flag in a one-element array, which is the reflective argument list for
         * setForeground(boolean).
         */
        private Object[] makeArgs(boolean argValue) {
            Object[] args = new Object[] {null};
            args[0] = argValue ? Boolean.TRUE : Boolean.FALSE;
            return args;
        }

        /**
         * Copies the recorded values into a new platform Notification.Builder. Each optional
         * setting is applied only on the SDK level that introduced its setter, so the same code
         * runs from API 11 up.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private Notification.Builder createBuilder() {
            Notification.Builder builder = new Notification.Builder(context)
                    .setWhen(notification.when)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(notification.icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing)
                    .setTicker(notification.tickerText);
            // setShowWhen needs API 17; on older releases showWhen is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                builder.setShowWhen(showWhen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setUsesChronometer(usesChronometer);
                if (style!=null)
                    builder.setStyle(style);
            }
            // Color and category need API 21; a color of 0 and a null category are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (color!=0)
                    builder.setColor(color);
                if (category!=null)
                    builder.setCategory(category);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channelId!=null)
                    builder.setChannelId(channelId);
            }
            // From API 20 each action is built as a Notification.Action, which also stores it in
            // CompatAction.builtAction for later updates. On API 16 to 19 the three-argument
            // addAction is used and the action gets this builder as owner instead. Below API 16
            // actions are dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                for (CompatAction action : actions)
                    builder.addAction(action.buildAction());
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                for (CompatAction action : actions) {
                    builder.addAction(action.icon, action.title, action.actionIntent);
                    action.setOwner(this);
                }
            }
            return builder;
        }

        /**
         * Calls a reflected method and logs any failure as a warning instead of propagating it,
         * including an exception thrown by the target method itself.
         */
        private void invokeQuietly(Method method, Object receiver, Object[] args) {
            Exception e;
            try {
                method.invoke(receiver, args);
                return;
            }
            catch (InvocationTargetException itex) {
                e = itex;
            }
            catch (IllegalAccessException aex) {
                e = aex;
            }
            catch (Exception ex) {
                e = ex;
            }
            Log.w("Report", "Unable to invoke method", e);
        }

        /**
         * Returns null, and any sequence of at most 5120 characters, unchanged; a 6000-character
         * title, for example, becomes its first 5120 characters. The method is static so that
         * CompatAction can trim its titles too.
         */
        protected static CharSequence truncate(CharSequence cs) {
            if (cs==null || (cs.length()<=MAX_CHARSEQUENCE_LENGTH))
                return cs;
            return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }

        /**
         * Sets or clears only the bits of mask and leaves the other bits as they are. For example,
         * with flags 0x2 and mask 0x10, true gives 0x12 and false gives back 0x2.
         */
        private void setFlag(int mask, boolean value) {
            if (value)
                notification.flags |= mask;
            else
                notification.flags &= ~mask;
        }

        /**
         * Acts only when fg differs from the stored state, and looks up the method the first time
         * it is needed. The stored state is updated even if that lookup fails.
         */
        private void setForegroundFlag(Service svc, boolean fg) {
            if (foreground!=fg) {
                foreground = fg;
                if (setForegroundMethod!=null || findSetForeground()) {
                    invokeQuietly(setForegroundMethod, svc, makeArgs(fg));
                }
            }
        }

        /**
         * Fills the reused argument array and calls setLatestEventInfo on n through reflection. If
         * the method is missing, nothing happens and n keeps whatever content it had.
         */
        private void setLatestEventInfo(Notification n, Context context, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
            if (findSetLatestEventInfo(n)) {
                if (setLatestEventInfoArgs==null)
                    setLatestEventInfoArgs = new Object[] {null, null, null, null};
                setLatestEventInfoArgs[0] = context;
                setLatestEventInfoArgs[1] = contentTitle;
                setLatestEventInfoArgs[2] = contentText;
                setLatestEventInfoArgs[3] = contentIntent;
                invokeQuietly(setLatestEventInfoMethod, n, setLatestEventInfoArgs);
            }
        }

        public CompatBuilder setWhen(long when) {
            notification.when = when;
            return this;
        }

        /**
         * From API 5 the service is promoted with the built notification. Below that, the
         * foreground flag is set reflectively and the notification is posted separately under the
         * same id.
         */
        public void startForeground(Service svc, int id) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                svc.startForeground(id, this.build());
            else {
                setForegroundFlag(svc, true);
                this.notify(id);
            }
        }

        /**
         * From API 5 this also removes the notification. Below that it only clears the foreground
         * state, and the posted notification stays until cancel is called.
         */
        public void stopForeground(Service svc) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                svc.stopForeground(true);
            else {
                setForegroundFlag(svc, false);
            }
        }

        public CompatBuilder addAction(CompatAction action) {
            actions.add(action);
            return this;
        }

        /**
         * Chooses the construction by SDK: Builder.build from API 16, the older getNotification
         * from API 11, and otherwise the legacy object filled in place. In that last case the same
         * Notification instance is returned on every call, so later setter calls also change
         * notifications obtained earlier.
         */
        public Notification build() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                return createBuilder().build();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                return createBuilder().getNotification();
            else {
                setLatestEventInfo(notification, this.context, contentTitle, contentText, contentIntent);
                return notification;
            }
        }

        public void cancel(int id) {
            NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }

        /**
         * Builds anew on each call, so calling again with the same id replaces the shown
         * notification with the current settings.
         */
        public void notify(int id) {
            NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, build());
        }

        /**
         * Stored both in the field, for the platform builder, and as a legacy flag, because the
         * pre-API-11 path reads only the flag.
         */
        public CompatBuilder setAutoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public CompatBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public CompatBuilder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public CompatBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public CompatBuilder setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public CompatBuilder setContentText(CharSequence contentText) {
            this.contentText = truncate(contentText);
            return this;
        }

        public CompatBuilder setContentTitle(CharSequence contentTitle) {
            this.contentTitle = truncate(contentTitle);
            return this;
        }

        /**
         * Like setAutoCancel, this is kept both in the field and in the legacy flag.
         */
        public CompatBuilder setOngoing(boolean ongoing) {
            this.ongoing = ongoing;
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        public CompatBuilder setShowWhen(boolean showWhen) {
            this.showWhen = showWhen;
            return this;
        }

        /**
         * The icon is stored in the legacy notification and copied into the builder from there, as
         * is the ticker.
         */
        public CompatBuilder setSmallIcon(int resId) {
            this.notification.icon = resId;
            return this;
        }

        public CompatBuilder setStyle(Notification.Style style) {
            this.style = style;
            return this;
        }

        public CompatBuilder setTicker(CharSequence tickerText) {
            this.notification.tickerText = truncate(tickerText);
            return this;
        }

        public CompatBuilder setUsesChronometer(boolean usesChronometer) {
            this.usesChronometer = usesChronometer;
            return this;
        }

    }

    /**
     * Mutable description of a notification action. After buildAction has run, update also changes
     * the platform Action it last returned.
     */
    public static class CompatAction {

        private CompatBuilder owner;
        public PendingIntent actionIntent;
        protected int icon;
        protected CharSequence title;
        private final Bundle extras;
        private Notification.Action builtAction = null;

        public CompatAction(int icon, CharSequence title, PendingIntent intent) {
            this(icon, title, intent, new Bundle());
        }

        /**
         * Extras default to an empty bundle, so the field is never null.
         */
        private CompatAction(int icon, CharSequence title, PendingIntent intent, Bundle extras) {
            this.owner = null;
            init(icon, title, intent);
            this.extras = extras!=null ? extras : new Bundle();
        }

        /**
         * Writes the current values into the Action from the most recent buildAction; update calls
         * this only when builtAction is non-null.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void updateAction() {
            builtAction.icon = icon;
            builtAction.title = title;
            builtAction.actionIntent = actionIntent;
        }

        /**
         * Creates a new Action on each call and keeps it, so later updates change only the latest
         * one.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public Notification.Action buildAction() {
            builtAction = new Notification.Action(icon, title, actionIntent);
            return builtAction;
        }

        /**
         * Titles are trimmed to the builder's 5120-character limit before they are stored.
         */
        public void update(int icon, CharSequence title) {
            this.icon = icon;
            this.title = CompatBuilder.truncate(title);
            if (builtAction!=null)
                updateAction();
        }

        /**
         * The intent is set before update runs, so an already built Action receives the new intent
         * along with the icon and title.
         */
        public void init(int icon, CharSequence title, PendingIntent actionIntent) {
            this.actionIntent = actionIntent;
            update(icon, title);
        }

        public void setOwner(CompatBuilder b) {
            owner = b;
        }

    }

}
