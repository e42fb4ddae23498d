package com.netease.nimlib.observer;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.superteam.TeamInfo;
import com.netease.nimlib.superteam.TeamMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the registered observers of super-team changes, on the main thread.
 */
public class SuperTeamNotifier {

    private static final Set<Observer<List<TeamMember>>> teamUpdateObservers = new LinkedHashSet<>();

    private static final Set<Observer<TeamMember>> teamRemoveObservers = new LinkedHashSet<>();

    private static final Set<Observer<List<TeamInfo>>> memberUpdateObservers = new LinkedHashSet<>();

    private static final Set<Observer<TeamInfo>> memberRemoveObservers = new LinkedHashSet<>();

    public static void observeTeamUpdate(Observer<List<TeamMember>> observer, boolean register) {
        register(teamUpdateObservers, observer, register);
    }

    public static void observeTeamRemove(Observer<TeamMember> observer, boolean register) {
        register(teamRemoveObservers, observer, register);
    }

    public static void observeMemberUpdate(Observer<List<TeamInfo>> observer, boolean register) {
        register(memberUpdateObservers, observer, register);
    }

    /**
     * A removed member arrives with its team id and account only.
     */
    public static void observeMemberRemove(Observer<TeamInfo> observer, boolean register) {
        register(memberRemoveObservers, observer, register);
    }

    public static void notifyTeamUpdate(TeamMember team, String operator) {
        notify(teamUpdateObservers, Collections.singletonList(team));
    }

    public static void notifyTeamRemove(TeamMember team, String account) {
        notify(teamRemoveObservers, team);
    }

    public static void notifyMemberUpdate(TeamInfo member, String operator) {
        notify(memberUpdateObservers, Collections.singletonList(member));
    }

    public static void notifyMembersUpdate(List<TeamInfo> members, String operator) {
        notify(memberUpdateObservers, new ArrayList<>(members));
    }

    public static void notifyMemberRemove(String tid, String account, String operator) {
        notify(memberRemoveObservers, new TeamInfo(tid, account));
    }

    private static <T> void register(Set<Observer<T>> observers, Observer<T> observer, boolean register) {
        synchronized (observers) {
            if (register) {
                observers.add(observer);
            } else {
                observers.remove(observer);
            }
        }
    }

    private static <T> void notify(final Set<Observer<T>> observers, final T event) {
        final List<Observer<T>> targets;
        synchronized (observers) {
            targets = new ArrayList<>(observers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Observer<T> observer : targets) {
                    observer.onEvent(event);
                }
            }
        });
    }
}
