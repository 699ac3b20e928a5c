/*
 * Holds the settings a player session starts with: network credentials, content id, and playback
 * and UI flags. Instances come from the secondary constructor, which builds the network params
 * directly, or from Builder, which validates the token and project id and copies its flags onto
 * the new object. Neither path sets the remaining mutable fields, which are assigned on the
 * instance afterwards.
 */
package com.melvaria.tbxplayer.model

import com.auth0.android.jwt.JWT
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.UnityEnv
import org.joda.time.DateTime
import java.io.Serializable

class TbxPlayerParams(
    var netParams: TbxNetParams,
    var contentId: String
):Serializable {

    /**
     * Takes the token as given and passes null for the profile, so no claim is decoded on this
     * path.
     */
    constructor(
        contentId: String,
        jwt: String,
        projectId: String,
        playerId: String? = null,
        env: UnityEnv
    ) : this(
        TbxNetParams(env.url, jwt, projectId, playerId, null),
        contentId
    )

    /**
     * Starts from the DEV environment. Every setter returns the builder, so calls can be chained
     * before build.
     */
    class Builder(var bContentId: String) {
        private var jwt: String? = null
        private var projectId: String? = null
        private var playerId: String? = null
        private var env = UnityEnv(UnityEnv.Type.DEV)
        private var profile: String? = null

        private var autoPlay = false
        private var isCastable = false
        private var isRadioModeAvailable = false
        private var isMuteModeAvailable = false
        private var isNewActivityForPiP = false
        private var playerProfile: PlayerProfile = PlayerProfile.DEFAULT

        fun contentId(contentId: String) = apply { this.bContentId = contentId }
        fun jwt(jwt: String) = apply {
            this.jwt = jwt
            // A leading "JWT " is stripped before decoding. The profile claim is read right away,
            // so a malformed token fails here rather than in build.
            profile = JWT(jwt.removePrefix("JWT ")).getClaim("profile").asString()
        }

        fun projectId(projectId: String) = apply { this.projectId = projectId }
        fun playerId(playerId: String) = apply { this.playerId = playerId }
        fun envType(type: UnityEnv.Type) = apply { env.type = type }
        fun isAutoPlay(autoPlay: Boolean) = apply { this.autoPlay = autoPlay }
        fun isCastable(isCastable: Boolean) = apply { this.isCastable = isCastable }
        fun isMuteModeAvailable(available: Boolean) = apply { isMuteModeAvailable = available }
        fun isRadioModeAvailable(available: Boolean) = apply { isRadioModeAvailable = available }
        fun newActivityForPiP(newActivity: Boolean) = apply { isNewActivityForPiP = newActivity }
        fun playerProfile(playerProfile: PlayerProfile) = apply { this.playerProfile = playerProfile }

        fun build(): TbxPlayerParams {
            val jwt = jwt
            val projectId = projectId
            // An unset or blank token or project id aborts the build with an exception. The stored
            // token keeps any "JWT " prefix.
            if (jwt.isNullOrBlank() || projectId.isNullOrBlank()) throw Exception("Jwt and ProjectId must be defined and not be blank")
            val netParams = TbxNetParams(env.url, jwt, projectId, playerId, profile)
            val params = TbxPlayerParams(netParams, bContentId)
            // The builder's autoPlay defaults to false, so built params start with autoplay off
            // even though the field below defaults to true.
            params.autoPlay = autoPlay
            params.isCastable = isCastable
            params.radioModeAvailable = isRadioModeAvailable
            params.muteModeAvailable = isMuteModeAvailable
            params.newActivityForPiP = isNewActivityForPiP
            params.playerProfile = playerProfile
            return params
        }
    }

    var network: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var isLiveProgressBar: Boolean? = null
    var isReStartProgressBar = false
    var isEmbed = false

    var ctaChannel: String? = null

    var ctaUrn: String? = null

    var isCastable = false

    var hasCatchUp = false


    var isAudioOnly = false

    var autoPlay = true

    var radioModeAvailable = false

    var muteModeAvailable = false

    var newActivityForPiP = false

    var playerProfile: PlayerProfile = PlayerProfile.DEFAULT

    enum class PlayerProfile {
        DEFAULT,
        MINIMALIST
    }

    val baseUrl: String?
        get() = null

    val placeHolderImgUrl: String?
        get() = null

    /**
     * Stamped once, when the instance is created.
     */
    var startPlayerTime: DateTime = DateTime.now()
}
