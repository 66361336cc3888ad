package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The manifest of a multi-bitrate (MBR) set, the videos of a video set each at its bit rate: F4M
 * (an XML manifest with a media element per video, URL from the catalog's HTTP Flash streaming
 * context, bit rate in kbit/s) or M3U8 (a playlist with a stream per video, URL from the HTTP Apple
 * streaming context, bandwidth in bit/s).
 */
public final class MBRSetResponseGenerator {

  /**
   * Whether a static content path with the extension (with its dot, ".m3u8") asks for the MBR set
   * of the video set it names.
   */
  public static boolean isExtensionSupported(@NotNull String ext) {
    return ext.equalsIgnoreCase(".f4m") || ext.equalsIgnoreCase(".m3u8");
  }

  /**
   * The image request's query for the MBR set in that format.
   */
  @NotNull
  public static String deriveQueryPathFromExt(@NotNull String ext) {
    return "req=mbrset&fmt=" + ext.substring(1).toLowerCase();
  }

  @NotNull
  public static byte[] generate(@NotNull ResponseFormatEnum format, @NotNull String name,
                                @NotNull List<MediaSetVideoEntry> videos, @NotNull TextEncodingTypeEnum encoding)
      throws UnsupportedEncodingException {
    if (format == ResponseFormatEnum.M3U8) {
      final StringBuilder playlist = new StringBuilder("#EXTM3U\n");
      for (MediaSetVideoEntry video : videos) {
        playlist.append("#EXT-X-STREAM-INF:PROGRAM-ID=1");
        for (Long bitRate : video.getBitRate()) {
          playlist.append(",BANDWIDTH=").append(bitRate);
        }
        for (SizeInt size : video.getVideoSize()) {
          playlist.append(",RESOLUTION=").append(size.width).append('x').append(size.height);
        }
        playlist.append('\n').append(getUrl(video.getHttpAppleStreamingContext(), video)).append('\n');
      }
      return playlist.toString().getBytes(encoding.toString());
    }
    final Document doc = XMLUtil.createDocument();
    final Element manifest = XMLUtil.createElement(doc, "manifest");
    doc.appendChild(manifest);
    append(doc, manifest, "id", name);
    append(doc, manifest, "streamType", "recorded");
    for (MediaSetVideoEntry video : videos) {
      final Element media = XMLUtil.createElement(doc, "media");
      media.setAttribute("url", getUrl(video.getHttpFlashStreamingContext(), video));
      for (Long bitRate : video.getBitRate()) {
        media.setAttribute("bitrate", String.valueOf(bitRate / 1000));
      }
      for (SizeInt size : video.getVideoSize()) {
        media.setAttribute("width", String.valueOf(size.width));
        media.setAttribute("height", String.valueOf(size.height));
      }
      manifest.appendChild(media);
    }
    return XMLUtil.toXMLBytes(doc, encoding, false);
  }

  private static void append(@NotNull Document doc, @NotNull Element parent, @NotNull String name, @NotNull String text) {
    final Element element = XMLUtil.createElement(doc, name);
    element.setTextContent(text);
    parent.appendChild(element);
  }

  /**
   * The streaming context followed by the video's file path, or its net path when it has no file
   * in the catalog.
   */
  @NotNull
  private static String getUrl(@NotNull Option<String> streamingContext, @NotNull MediaSetVideoEntry video) {
    String path = video.isInCatalog() ? video.getFilePath() : video.getNetPath();
    path = path.startsWith("./") ? path.substring(2) : path;
    final String context = streamingContext.getOrElse("");
    return context.endsWith("/") && path.startsWith("/") ? context + path.substring(1) : context + path;
  }

  private MBRSetResponseGenerator() {
  }
}
