package com.wellaren.context;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.constant.Constants;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.manager.ForumManager;
import core.base.data.forum.Conversation;

/**
 * The application: creates and holds the app-wide managers. Settings, the dark theme and the
 * stored credentials live in the default SharedPreferences.
 */
public class ApplicationContext extends Application {
    public SharedPreferences preferences;
    public Settings settings;
    public ThemeManager themeManager;
    public ForumState forumState;
    public ModuleManager moduleManager;
    public ViewTracker viewTracker;
    public CredentialStore credentialStore;
    public BottomPanel bottomPanel;
    public ForumManager forumManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new Settings();
        themeManager = new ThemeManager();
        forumState = new ForumState();
        moduleManager = new ModuleManager();
        viewTracker = new ViewTracker();
        credentialStore = new CredentialStore();
        bottomPanel = new BottomPanel();
        forumManager = new ForumManager(this);
        moduleManager.selectModule(forumManager.modules.get(0).id);
    }

    public class Settings {
        /** 1: search in the options menu, 2: also the search text in the app bar. */
        public int getSearchMode() {
            return preferences.getInt("search_mode", 1);
        }

        /** The module's XML-RPC address: the "forum_address_<id>" setting, else the data file's. */
        public String getForumAddress(ForumModule module) {
            return preferences.getString("forum_address_" + module.id, module.address);
        }
    }

    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            return preferences.getBoolean("dark_theme", false);
        }

        public ThemeConfig getCurrentTheme() {
            ThemeConfig theme = new ThemeConfig();
            theme.ActionBarBgColor = isDarkTheme() ? "#212121" : "#FAFAFA";
            theme.FloatActionButtonBgColor = isDarkTheme() ? "#FF7043" : "#1E88E5";
            return theme;
        }
    }

    /** What the user picked last, for the host that opens it. */
    public static class ForumState {
        public ForumListItem selectedItem;
        public Conversation selectedConversation;
    }

    public static class ModuleManager {
        public long selectedModuleId;

        public void selectModule(long moduleId) {
            selectedModuleId = moduleId;
        }
    }

    public static class ViewTracker {
        public Constants.ViewName currentView;

        public void setCurrentView(Constants.ViewName view) {
            currentView = view;
        }
    }

    /** The user name and password signed in with, per module. */
    public class CredentialStore {
        public String getUserName(ForumModule module) {
            return preferences.getString("user_name_" + module.id, null);
        }

        public String getPassword(ForumModule module) {
            return preferences.getString("password_" + module.id, null);
        }

        public void save(ForumModule module, String userName, String password) {
            preferences.edit().putString("user_name_" + module.id, userName)
                    .putString("password_" + module.id, password).apply();
        }
    }

    /** MainActivity's bottom panel, which the topic lists hide and show with the toolbar. */
    public static class BottomPanel {
        public View view;

        public void hide() {
            if (view != null) view.setVisibility(View.GONE);
        }

        public void show() {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }
}
