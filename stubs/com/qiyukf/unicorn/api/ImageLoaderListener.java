// Stand-in for the Qiyu customer service SDK (outside code, not served by any registry).
package com.qiyukf.unicorn.api;

public interface ImageLoaderListener {
}
