package com.zalvovan;

import android.support.annotation.NonNull;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

/**
 * @brief WorldTalk를 정의하는 클래스
 * @ingroup channel
 * @details	WorldTalk java API가 정의된다.<br>
 */
public class WorldTalk {

    /**
     * getName() gives the fully qualified name, "com.zalvovan.WorldTalk", not the simple class
     * name.
     */
    private static final String TAG = WorldTalk.class.getName();

    /**
     * @brief 월드톡 메시지를 수신할 Listener로, {@link WorldTalk#setWorldTalkListener}에서 등록할 때 사용한다.
     */
    public interface WorldTalkListener {
        /** @brief 메시지가 전송된 경우의 상태값 */
        int SENT = 1;
        /** @brief 메시지가 수신된 경우의 상태값 */
        int RECEIVED_WORLD_TALK_MESSAGE = 2;

        /**
         * @brief 월드톡 메시지를 수신한다.
         *
         * @n @details 수신된 메시지는 키-밸류 값으로 구성되어 있다.
         *
         * @param sourceCode 수신 상태값
         * @param userInfo 수신된 데이터
         *
         * @n @sa WorldTalkListener, RECEIVED_WORLD_TALK_MESSAGE
         */
        void onReceived(int sourceCode, Map<String, Object> userInfo);
    }

    /**
     * @brief execute 메소드에서 수행할 요청 행동의 값이 정의되어 있다.
     * @details execute 메소드의 첫번째 인수값으로 전송하면 이 값에 해당하는 요청 행동을 수행한다.
     *
     * @n @sa WorldTalk.execute(int, Map)
     */
    public interface Action {
        /**
         * @brief 메시지 전송 행동
         * @details 월드톡 메시지를 전송한다.
         */
        int SEND_MESSAGE = 1;
    }

    /**
     * @brief 월드톡 메시지를 수신하기 위한 Listener를 등록한다.
     * @param listener 월드톡 메시지를 수신하기 위한 Listener
     *
     * @returns setWorldTalkListener 성공 여부
     * @n true : setWorldTalkListener 성공
     * @n false : setWorldTalkListener 실패
     *
     * @n @sa WorldTalkListener, removeWorldTalkListener
     */
    public static boolean setWorldTalkListener(WorldTalkListener listener) {
        Log.APICalled("boolean WorldTalk.setWorldTalkListener()",
                "Parameters\n" +
                        "listener : " + listener);

        // The listener is passed through without a null check; only TalkManager's result says
        // whether it was accepted.
        boolean result = TalkManager.getInstance().setWorldTalkListener(listener);

        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean WorldTalk.setWorldTalkListener()", "result : " + result);
        return result;
    }

    /**
     * @brief 월드톡 메시지 수신을 위한 Listener를 해지한다.
     * @retval true removeWorldTalkListener 성공
     * @retval false removeWorldTalkListener 실패
     *
     * @sa WorldTalkListener, setWorldTalkListener
     */
    public static boolean removeWorldTalkListener() {
        Log.APICalled("boolean WorldTalk.removeWorldTalkListener()",
                null);
        // This takes no listener argument, so it drops whatever listener TalkManager currently
        // holds.
        boolean result = TalkManager.getInstance().removeWorldTalkListener();

        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean WorldTalk.removeWorldTalkListener()", "result : " + result);
        return result;
    }

    /**
     * @brief 월드톡 관련 기능을 수행한다.
     * @param action 월드톡 관련 기능의 행동
     * @param parameters 월드톡 관련 기능의 처리 값
     *
     * @return 월드톡 관련 기능 수행 결과 코드
     *
     * @sa Action
     */
    public static int execute(int action, @NonNull Map<String, Object> parameters) {
        // Both log calls build the map's toString, so every key and value the caller passes ends
        // up in the log output.
        Log.APICalled("int WorldTalk.execute",
                "Parameters\n" +
                        "action : " + action + ", map : " + parameters);
        Log.d(TAG, "Parameters\n" +
                "action : " + action + ", map : " + parameters);

        // No checks happen here. The action and map go to TalkManager unchanged, so an unknown
        // action or an empty map is dealt with there and shows only in the returned code.
        int result = TalkManager.getInstance().executeWorldTalk(action, parameters);

        Log.d(TAG, "result : " + result);
        Log.APIReturn("int WorldTalk.execute", "result : " + result);
        return result;
    }
}
