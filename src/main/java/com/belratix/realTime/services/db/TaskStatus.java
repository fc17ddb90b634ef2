package com.belratix.realTime.services.db;

/**
 * Task states. name() and valueOf use these exact spellings.
 */
public enum TaskStatus {

	// 初始化状态
	init,
	running,
	complete,
	faild,
	// 更新中
	updating,
	// 已删除
	deleted;
}
