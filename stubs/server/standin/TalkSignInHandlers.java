package standin;

import com.zalvovan.talk.nano.BlockHistory;
import com.zalvovan.talk.nano.GetBlockHistoryRes;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.SignInNtf;
import com.zalvovan.talk.nano.SignInReq;
import com.zalvovan.talk.nano.SignInRes;
import com.zalvovan.talk.nano.SignOutNtf;
import com.zalvovan.talk.nano.SignOutRes;
import com.zalvovan.talk.nano.UserInfo;

/**
 * The chat-server stand-in's talk sign-in: SignIn 1000, GetBlockHistory 9006 and SignOut 1011.
 * A reply is the request + 1; the user's other talk sessions get SignInNtf 1002 / SignOutNtf 1013.
 */
public class TalkSignInHandlers {

    /** The error a request gets from a session that has not signed in to talk. */
    public static final int UNAUTHORIZED_ACCESS = 10202;

    public static void register(ChatServerStandIn server) {
        server.register(1000, request -> {
            UserInfo given = SignInReq.parseFrom(request.packet.payload).userInfo;
            ChatServerStandIn.User user = request.session.user;
            if (given != null) {
                given.session = new com.zalvovan.core.nano.SessionInfo[0];
                user.profile = given;
            }
            request.session.talkSignedIn = true;
            SignInRes res = new SignInRes();
            res.userInfo = user.userInfo();
            res.roomIds = user.roomIds.toArray(new RoomID[0]);
            request.reply(1001, res);
            SignInNtf ntf = new SignInNtf();
            ntf.others = request.session.info;
            for (ChatServerStandIn.Session other : user.talkSessions()) {
                if (other != request.session) other.push(1002, ntf);
            }
            TalkAppHandlers.online(server, request.session, true);
        });
        server.register(9006, request -> {
            GetBlockHistoryRes res = new GetBlockHistoryRes();
            if (request.session.talkSignedIn) {
                res.history = request.session.user.blockHistory.toArray(new BlockHistory[0]);
            } else {
                res.error = UNAUTHORIZED_ACCESS;
            }
            request.reply(9007, res);
        });
        server.register(1011, request -> {
            boolean wasSignedIn = request.session.talkSignedIn;
            request.session.talkSignedIn = false;
            request.reply(1012, new SignOutRes());
            if (wasSignedIn) {
                SignOutNtf ntf = new SignOutNtf();
                ntf.others = request.session.info;
                for (ChatServerStandIn.Session other : request.session.user.talkSessions()) {
                    other.push(1013, ntf);
                }
                TalkAppHandlers.online(server, request.session, false);
            }
        });
    }
}
