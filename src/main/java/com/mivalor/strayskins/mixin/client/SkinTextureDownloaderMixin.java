/*
 * Hooks two steps of SkinTextureDownloader. For URLs carrying the local host placeholder,
 * downloadSkin gets the bytes from the server through SkinSyncNetwork instead of downloading them,
 * decodes the first frame and attaches any APNG frames in AnimationCache against that image.
 * registerTextureInManager later looks the frames up by the same image. If it finds them, it
 * registers an animated texture in place of the vanilla one. URLs without the placeholder and
 * still images follow the vanilla path.
 */
package com.mivalor.strayskins.mixin.client;

import com.mivalor.strayskins.client.AnimatedDynamicTexture;
import com.mivalor.strayskins.client.AnimatedFrames;
import com.mivalor.strayskins.client.AnimationCache;
import com.mivalor.strayskins.client.ClientSkinCache;
import com.mivalor.strayskins.client.apng.ApngDecoder;
import com.mivalor.strayskins.network.SkinSyncNetwork;
import com.mivalor.strayskins.skin.LocalSkinSigner;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 本地皮肤（http://__SKINHOST__/...）改从服务端取图；APNG 注册为动画纹理。
 */
@Mixin(SkinTextureDownloader.class)
public abstract class SkinTextureDownloaderMixin {

    /** 在下载线程上向服务端请求图片（最多阻塞 5 秒），APNG 帧附着到首帧图像上。 */
    @Inject(method = "downloadSkin", at = @At("HEAD"), cancellable = true)
    private static void strayskins$downloadFromServer(Path path, String url, CallbackInfoReturnable<NativeImage> cir) throws IOException {
        // Returning without touching cir lets vanilla download any other URL normally.
        if (!url.contains(LocalSkinSigner.HOST_PLACEHOLDER)) return;
        byte[] bytes = SkinSyncNetwork.requestSkinImage(AnimationCache.parseRelPath(url));
        // A null reply fails this download with an IOException instead of handing on a null image.
        if (bytes == null) throw new IOException("服务端未返回皮肤图片: " + url);
        NativeImage image = NativeImage.read(bytes);
        // NativeImage.read decodes only the first frame. For an APNG the full frame list is
        // decoded separately from the same bytes.
        if (ApngDecoder.isApng(bytes)) {
            AnimationCache.attachFrames(image, ApngDecoder.decode(bytes));
        }
        // 纹理 id 由同一哈希（缓存文件名）派生，清理时据此释放
        ClientSkinCache.track(path.getFileName().toString());
        // Setting the return value skips the vanilla downloadSkin body.
        cir.setReturnValue(image);
    }

    /** 带动画帧的图像注册为 AnimatedDynamicTexture，首帧图像不再使用。 */
    @Inject(method = "registerTextureInManager", at = @At("HEAD"), cancellable = true)
    private static void strayskins$registerAnimated(Minecraft minecraft, Identifier id, NativeImage image, CallbackInfo ci) {
        AnimatedFrames frames = AnimationCache.takeFrames(image);
        // Images with no attached frames, such as still PNGs and non-local skins, register the
        // vanilla way.
        if (frames == null) return;
        // The animated texture holds its own frame array, so the first-frame image is closed here
        // to release its native memory.
        image.close();
        minecraft.getTextureManager().register(id, new AnimatedDynamicTexture(id::toString, frames.frames(), frames.delaysMs()));
        // Cancelling stops vanilla from also registering a texture for the closed image under the
        // same id.
        ci.cancel();
    }
}
