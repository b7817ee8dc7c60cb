/*
 * Declares three custom network payloads with their codecs: a sync payload carrying one
 * length-capped string, an image payload carrying a path plus raw image bytes, and a request
 * payload carrying only a path. Each record pairs a TYPE id under the "strayskins" namespace with
 * a CODEC whose writer and reader handle the fields in the same order.
 */
package com.mivalor.strayskins.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * 皮肤同步相关网络包
 */
public final class SkinPackets {

    /** 皮肤同步数据字符串的长度上限 */
    public static final int MAX_UPLOAD_BASE64_LENGTH = 60_000_000;

    private SkinPackets() {}

    /**
     * 皮肤同步数据包。
     */
    public record SkinSyncPayload(String data) implements CustomPacketPayload {
        public static final Type<SkinSyncPayload> TYPE =
                CustomPacketPayload.createType("strayskins/skin_sync");

        /**
         * Writer and reader both pass MAX_UPLOAD_BASE64_LENGTH, so a string longer than that limit
         * fails to encode when sent or to decode when received.
         */
        public static final StreamCodec<FriendlyByteBuf, SkinSyncPayload> CODEC =
                StreamCodec.ofMember(
                        (payload, buf) -> buf.writeUtf(payload.data(), MAX_UPLOAD_BASE64_LENGTH),
                        buf -> new SkinSyncPayload(buf.readUtf(MAX_UPLOAD_BASE64_LENGTH))
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 包含完整图片数据的皮肤包。
     * path 为皮肤路径，data 为图片原始字节。
     */
    public record SkinImagePayload(String path, byte[] data) implements CustomPacketPayload {
        public static final Type<SkinImagePayload> TYPE =
                CustomPacketPayload.createType("strayskins/skin_image");

        /**
         * The path is written before the bytes, and the reader must read them in that same order.
         * Neither call passes an explicit limit, so FriendlyByteBuf's default string and array
         * limits apply.
         */
        public static final StreamCodec<FriendlyByteBuf, SkinImagePayload> CODEC =
                StreamCodec.ofMember(
                        (payload, buf) -> {
                            buf.writeUtf(payload.path());
                            buf.writeByteArray(payload.data());
                        },
                        buf -> new SkinImagePayload(buf.readUtf(), buf.readByteArray())
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * 皮肤图请求包，按 path 请求图像。
     */
    public record SkinImageRequestPayload(String path) implements CustomPacketPayload {
        public static final Type<SkinImageRequestPayload> TYPE =
                CustomPacketPayload.createType("strayskins/skin_image_request");

        /**
         * The request carries only the path string, encoded with the default string limit, which
         * is the same key that SkinImagePayload sends back with the bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, SkinImageRequestPayload> CODEC =
                StreamCodec.ofMember(
                        (payload, buf) -> buf.writeUtf(payload.path()),
                        buf -> new SkinImageRequestPayload(buf.readUtf())
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
