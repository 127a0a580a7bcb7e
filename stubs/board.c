/*
 * Stand-in for the V2495 board behind the ftd2xx and CAENComm stand-ins: the registers of its
 * two flash controllers (main at 0x8500, user at 0x8700) and 32 MiB of flash for each, kept in
 * memory while the process lives. Each library includes this file and so has its own board.
 */
#include <stdint.h>
#include <string.h>

#define FLASH_SIZE (32 << 20)
#define SECTOR_SIZE 65536
#define PAGE_SIZE 256
#define UNLOCK_KEY 0xABBA5511u
#define IDCODE 0xCAEF2495u

struct controller {
	uint32_t base;
	uint32_t address, payload, unlock, fpga_access, flash_access;
	uint8_t status;
	int write_enable;
	uint8_t buffer[PAGE_SIZE]; /* the page buffer, at +0x100 */
	uint8_t flash[FLASH_SIZE];
};

static struct controller controllers[2] = { { 0x8500 }, { 0x8700 } };

__attribute__((constructor)) static void board_erase_all(void)
{
	for (int i = 0; i < 2; i++)
		memset(controllers[i].flash, 0xFF, FLASH_SIZE);
}

/* The controller whose 0x200 bytes of registers hold addr, and the offset in them; or NULL. */
static struct controller *board_find(uint32_t addr, uint32_t *offset)
{
	for (int i = 0; i < 2; i++) {
		if (addr - controllers[i].base < 0x200) {
			*offset = addr - controllers[i].base;
			return &controllers[i];
		}
	}
	return NULL;
}

static void board_run(struct controller *c, uint32_t opcode)
{
	/* the page and the sector that hold ADDRESS */
	uint8_t *page = c->flash + (c->address & (FLASH_SIZE - PAGE_SIZE));
	uint8_t *sector = c->flash + (c->address & (FLASH_SIZE - SECTOR_SIZE));

	if (c->unlock != UNLOCK_KEY || c->flash_access != 1)
		return;
	switch (opcode) {
	case 1: /* WRITE_ENABLE */
		c->write_enable = 1;
		break;
	case 2: /* READ_STATUS: bit 1 is the write-enable latch; bit 0, busy, is never set */
		c->status = c->write_enable << 1;
		break;
	case 3: /* SECTOR_ERASE */
		if (c->write_enable)
			memset(sector, 0xFF, SECTOR_SIZE);
		c->write_enable = 0;
		break;
	case 4: /* WRITE_PAGE: programming only clears bits */
		if (c->write_enable)
			for (int i = 0; i < PAGE_SIZE; i++)
				page[i] &= c->buffer[i];
		c->write_enable = 0;
		break;
	case 5: /* READ_PAGE */
		memcpy(c->buffer, page, PAGE_SIZE);
		break;
	}
}

static uint32_t board_read(uint32_t addr)
{
	uint32_t offset;
	struct controller *c = board_find(addr, &offset);

	if (c == NULL)
		return 0;
	if (offset >= 0x100) {
		uint8_t *p = c->buffer + (offset & 0xFC);
		return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
	}
	switch (offset) {
	case 0x00: return (uint32_t) c->status << 8;
	case 0x04: return c->address;
	case 0x08: return c->payload;
	case 0x14: return c->unlock;
	case 0x18: return c->fpga_access;
	case 0x1C: return c->flash_access;
	case 0xF0: return IDCODE;
	}
	return 0;
}

static void board_write(uint32_t addr, uint32_t data)
{
	uint32_t offset;
	struct controller *c = board_find(addr, &offset);

	if (c == NULL)
		return;
	if (offset >= 0x100) {
		uint8_t *p = c->buffer + (offset & 0xFC);
		for (int i = 0; i < 4; i++)
			p[i] = data >> (8 * i);
		return;
	}
	switch (offset) {
	case 0x00: board_run(c, data); break;
	case 0x04: c->address = data; break;
	case 0x08: c->payload = data; break;
	case 0x14: c->unlock = data; break;
	case 0x18: c->fpga_access = data; break;
	case 0x1C: c->flash_access = data; break;
	}
}
